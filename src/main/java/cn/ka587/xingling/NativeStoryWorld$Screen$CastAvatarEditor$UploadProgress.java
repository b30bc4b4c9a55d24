/*
 * Turns upload callbacks into status text on its CastAvatarEditor, and ignores them once live() is
 * false.
 */
package cn.ka587.xingling;

class NativeStoryWorld$Screen$CastAvatarEditor$UploadProgress implements AuthorStudioUpload.Transfer {
	final NativeStoryWorld.Screen.CastAvatarEditor editor;

	NativeStoryWorld$Screen$CastAvatarEditor$UploadProgress(NativeStoryWorld.Screen.CastAvatarEditor editor) {
		this.editor = editor;
	}

	@Override
	public void written(long sent, long total) {
		// Integer percent: 512 of 2048 bytes gives 51200/2048 = 25; total must be positive to
		// avoid dividing by zero.
		if (editor.live() && total > 0) editor.state(true, "正在上传头像 · " + sent * 100 / total + "%");
	}

	@Override
	public void processing() {
		if (editor.live()) editor.state(true, "正在校验图片…");
	}
}
