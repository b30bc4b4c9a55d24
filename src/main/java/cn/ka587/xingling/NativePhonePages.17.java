package cn.ka587.xingling;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativePhonePages {
    static final class Page {
        Page historyParent; boolean taskHistory = false;
        final Context c; final NativeApiClient api; final String persona, name; final String path;
        final Glass.Surface surface; final Dialog dialog; final LinearLayout body;
        /**
         * Any status outside these four, including an empty or unknown one, is treated as still
         * running and gets the stronger warning.
         */
        void deleteTaskHistory(String id,String status){boolean running=!Arrays.asList("done","failed","cancelled","expired").contains(status);
            confirm(c).setTitle("删除这条任务记录？").setMessage(running?"此任务仍在进行。删除只将它从任务记录中移除，不会停止执行，也不会删除已保存的技能和操作记忆。需要停止时请先进入任务详情。":"仅从任务记录中移除，不会清空聊天、已保存的技能或操作记忆。").setNegativeButton("取消",null)
                .setPositiveButton("删除记录",(d,w)->api.delete("/api/plugins/phone/tasks/"+id+"?persona_id="+Uri.encode(persona),r->{ if(!alive())return;
                    // After deleting, refresh whichever list is showing. That is this page if it
                    // is the history, otherwise a live parent history. If neither exists, a new
                    // history page is opened.
                    if(r.isSuccessful()){ if(taskHistory)tasks(); else if(historyParent!=null&&historyParent.alive()){historyParent.tasks(); dialog.dismiss();}
                    else{ dialog.dismiss(); new Page(c,api,persona,name,"任务记录").tasks(); } }
                    else info(r.message("删除记录失败，请重试"));})).show();}
        void continueTask(String id,String kind){info("沿用此任务与执行手机，不新建任务。付款等敏感确认仍须在执行手机完成。网络不确定时只核对同一指令，不重复发送。");
            EditText input=edit("补充给当前任务的要求或回答"); String[] rid={null}, text={null}; TextView submit;
            // The request id and text are kept until a definite answer, so a retry checks the same command instead of sending a new one
            submit=Glass.button(body,"发送到此任务",false,()->{}); submit.setOnClickListener(x->{String value=input.getText().toString().trim(); if(value.isEmpty()){info("请填写需要补充的内容");return;}
                // The id and text are set only on the first click, so a retry after an unclear
                // answer resends the same pair. Only a 4xx reply clears them, which lets the next
                // click become a new command.
                if(rid[0]==null){rid[0]=UUID.randomUUID().toString(); text[0]=value;} input.setEnabled(false); submit.setEnabled(false);
                try{JSONObject body=new JSONObject().put("kind",kind).put("text",text[0]).put("request_id",rid[0]);
                    // A success with accepted false means the task had already ended. No retry is
                    // offered, to avoid running it twice.
                    api.post("/api/plugins/phone/tasks/"+Uri.encode(id)+"/command",body,r->{ if(!alive())return; if(r.isSuccessful()){ if(r.data.optBoolean("accepted")){info("补充已受理，沿用原任务；尚不代表已经执行。请查看实际进度。");
                                row("查看此任务进度","",()->{dialog.dismiss();new Page(c,api,persona,name,"任务详情").task(id);});}
                            else info("原任务已结束，不会重复执行。请返回任务详情核对结果。"); }
                        else{submit.setEnabled(true); if(r.status>=400&&r.status<500){rid[0]=null;text[0]=null;input.setEnabled(true);info(r.message("当前状态不能继续，请刷新任务"));}
                            else{submit.setText("核对本条补充（不重复执行）");info("发送结果待确认。再次点击会使用同一编号核对，不会重复发送。请勿另外新建相同任务。");}}});
                }catch(Exception e){submit.setEnabled(true);info("发送结果待确认，请用同一按钮核对。");}});}
        void task(String id){api.get("/api/plugins/phone/tasks/"+id,r->{ if(!alive())return; if(!r.isSuccessful()){info(r.message("读取任务失败"));return;}
            // Tasks from another persona are refused even when the id resolves.
            JSONObject t=r.data; if(!persona.equals(t.optString("persona_id"))){info("任务不属于当前角色");return;}
            String status=t.optString("status");
            info("状态："+NativePhonePages.statusLabel(status)+"\n执行手机："+t.optString("device_label",t.optString("device_id"))+"\n"+
                    t.optString("goal")+"\n"+t.optString("result")+"\n核验："+(t.optBoolean("verified")?"已核验":"未核验，请自行验收"));
            // Refreshing rebuilds the page and passes historyParent on, so a later delete can
            // still refresh the list behind it.
            row("刷新进度","",()->{Page p=new Page(c,api,persona,name,"任务详情"); p.historyParent=historyParent; dialog.dismiss(); p.task(id);});
            if("waiting_for_answer".equals(status)||"running".equals(status)){
                row("继续此任务对话","补充要求或回答，沿用原任务与手机，不重建任务", ()->new Page(c,api,persona,name,"继续任务对话")
                    .continueTask(id,"waiting_for_answer".equals(status)?"answer":"steer"));}
            else if(NativePhonePages.needsHandoff(status)){
                row("查看本次确认 / 接管","允许这一次、拒绝，或本人接管；仅作用于此任务",()->NativePhonePages.openTaskHandoff(c,api,persona,id,()->alive(),nested->{}));}
            // The container is added before the settings request, so its row keeps this position
            // whatever order the replies arrive in. If the request fails, it stays empty.
            LinearLayout process=Glass.column(c);
            body.addView(process);
            api.get(path+"/settings",sr->{ if(alive()&&sr.isSuccessful()){ if(sr.data.optBoolean("show_process",true)){
                    new Glass.Row(process,"查看过程","公开进度说明、实际工具步骤、耗时与 Token；只读本机已有记录","",Glass.CYAN,()->NativePhonePages.openProcess(c,api,persona,id));
                }else process.addView(NativePhonePages.label(c,"思考 / 执行过程显示已关闭；任务结果与停止入口不受影响。",14)); }});
            // Stopping is offered only for non-terminal statuses, the same set used by
            // deleteTaskHistory.
            if(!Arrays.asList("done","failed","cancelled","expired").contains(status))
                row("请求停止此任务","撤销后续模型调用，手机停止状态以回执为准",()->confirm(c).setTitle("请求停止手机任务？")
                    .setNegativeButton("取消",null).setPositiveButton("请求停止",(d,w)->{try{api.post("/api/plugins/phone/tasks/"+id+"/command",new JSONObject().put("kind","cancel"),rr->info(rr.isSuccessful()?"已请求停止，请刷新查看实际状态":rr.message("停止失败")));}catch(Exception e){info("停止失败");}}).show());
            Glass.gap(body,16);
            Glass.button(body,"删除任务记录",true,()->deleteTaskHistory(id,status));});}
        final class ModelSettings {
            final String[] roles={"Main","Light","Vision"},titles={"主模型","轻量模型","视觉模型"};
            final JSONArray catalog=new JSONArray(); final JSONObject draft; final JSONObject personaModel; final Glass.Row[] modelRows=new Glass.Row[3];
            final Switch process, screenshots; boolean saving=false,dirty=false;
            ModelSettings(JSONObject config,JSONObject current){ JSONObject saved=current.optJSONObject("models"); JSONObject copy;
                // A copy made through toString, so draft edits never change the loaded config.
                // Parse failure starts from an empty draft.
                try{copy=saved==null?new JSONObject():new JSONObject(saved.toString());}catch(Exception e){copy=new JSONObject();} draft=copy;
                JSONObject ps=config.optJSONObject("personas"); personaModel=ps==null?null:ps.optJSONObject(persona);
                // model_catalog is used when present. Otherwise the catalog is built from the
                // providers map, and those entries are marked vision_known false.
                JSONArray ready=config.optJSONArray("model_catalog"); if(ready!=null)for(int i=0;i<ready.length();i++){JSONObject item=ready.optJSONObject(i); if(item!=null&&!nonChat(item.optString("model")))catalog.put(item);}
                else{JSONObject providers=config.optJSONObject("providers");
                    if(providers!=null)for(Iterator<String> keys=providers.keys();keys.hasNext();){String provider=keys.next();
                        JSONArray models=providers.optJSONArray(provider); if(models==null)continue;
                        for(int i=0;i<models.length();i++){String model=models.optString(i); if(model.isEmpty()||nonChat(model))continue; try{catalog.put(new JSONObject().put("provider",provider).put("model",model).put("vision_known",false));}catch(Exception ignored){}}}}
                info("未单独选择时跟随当前人设；修改后点击右上角保存。仅对当前人设生效。");
                surface.right.setText("保存"); surface.right.setVisibility(View.VISIBLE); surface.right.setMinHeight(NativePhonePages.dp(c,44)); surface.right.setContentDescription("保存当前人设自动操作设置");
                surface.right.setOnClickListener(v->save()); Glass.section(body,"模型选择","");
                // role is copied into a local for the lambda. Picking is blocked while a save is
                // in flight.
                for(int i=0;i<3;i++){int role=i; modelRows[i]=row(titles[i],"",()->{if(!saving)picker(role);}); fullName(modelRows[i].subtitle);} refresh();
                Glass.section(body,"过程显示","");
                process=new Switch(c); process.setText("显示思考 / 执行过程"); process.setTextColor(NativePhonePages.textColor());
                process.setPadding(NativePhonePages.dp(c,12),NativePhonePages.dp(c,14),NativePhonePages.dp(c,12),NativePhonePages.dp(c,14));
                process.setChecked(current.optBoolean("show_process",true)); process.setThumbTintList(ColorStateList.valueOf(NativePhonePages.accent())); body.addView(process);
                NativePhoneProcessSessionArchive.display(c,api,persona,current.optBoolean("show_process",true));
                screenshots=new Switch(c); screenshots.setText("发送执行任务截图");
                screenshots.setTextColor(NativePhonePages.textColor());
                screenshots.setPadding(NativePhonePages.dp(c,12),NativePhonePages.dp(c,14),NativePhonePages.dp(c,12),NativePhonePages.dp(c,14));
                screenshots.setChecked(current.optBoolean("send_task_screenshots",true));
                screenshots.setThumbTintList(ColorStateList.valueOf(NativePhonePages.accent())); body.addView(screenshots);
                NativePhoneProcessSessionArchive.screenshots(c,api,persona,screenshots.isChecked());
                TextView shotHint=NativePhonePages.label(c,"默认开启。首尾截图与执行步骤一起折叠，点击箭头展开或收起，重新进入聊天默认收起。关闭后仅在展开的执行过程内查看，也可进入完整过程查看。其他手机执行的截图在执行手机查看；无截图时不伪造。",13);
                shotHint.setTextColor(Glass.muted()); body.addView(shotHint);
                process.setOnCheckedChangeListener((b,on)->{changed();}); screenshots.setOnCheckedChangeListener((b,on)->changed());
                TextView hint=NativePhonePages.label(c,"模型和过程开关均在保存后生效。API 地址与密钥沿用现有服务商设置，不另行保存。平台模型按实际 Token 计费，自定义模型使用对应 API 额度。",13);
                hint.setPadding(NativePhonePages.dp(c,4),NativePhonePages.dp(c,12),NativePhonePages.dp(c,4),NativePhonePages.dp(c,8));
                body.addView(hint);
                if(!current.optBoolean("available",true)){TextView warn=NativePhonePages.label(c,current.optString("reason","当前模型不可用，请重新选择"),14); body.addView(warn);}
                // The discard notice appears only when there are unsaved changes and no save is
                // running.
                dialog.setOnCancelListener(d->{if(dirty&&!saving)Toast.makeText(c,"未保存的自动操作设置已放弃",Toast.LENGTH_SHORT).show();});}
            String defaultLabel(int role){return role==0?"跟随当前人设":role==1?"跟随主模型":"跟随主模型能力";}
            // Skips speech, embedding and reranking models, which cannot chat
            boolean nonChat(String model){String lower=model.toLowerCase(Locale.ROOT); return lower.matches(".*(?:^|[/_.:-])(tts|asr|embeddings?|reranker?|whisper)(?:$|[/_.:-]).*");}
            /**
             * A null ref gives an empty string, and the provider and model are put on separate
             * lines.
             */
            String ref(JSONObject ref){return ref==null?"":ref.optString("provider")+"\n"+ref.optString("model");}
        }
        }
}
