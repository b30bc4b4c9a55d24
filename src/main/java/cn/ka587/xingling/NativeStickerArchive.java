/*
 * Validates sticker packs (a tab-separated index.tsv plus image files), installs them from a zip,
 * and manages versions kept side by side under hex-named directories. Every index goes through
 * parse. installed then checks the files on disk against the parsed paths and sizes by failing,
 * and available by filtering. install accepts only listed entries of the listed size, streams each
 * under a byte cap and SHA-256 check, requires every listed entry to appear, then copies the index
 * and runs installed on the result. pruneVersions checks the active version with installed before
 * deleting anything, and every deletion goes through remove.
 */
package cn.ka587.xingling;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class NativeStickerArchive {
    /**
     * Per-file cap of 32 MiB; together with MAX_TOTAL and MAX_COUNT it bounds what parse accepts.
     */
    static final long MAX_FILE = 32L * 1024 * 1024;
    static final long MAX_TOTAL = 2048L * 1024 * 1024;
    static final long MAX_ARCHIVE = MAX_TOTAL + 8L * 1024 * 1024;
    static final int MAX_COUNT = 10_000;
    /**
     * install polls this before each zip entry and after each buffer read; true aborts with an
     * IOException.
     */
    interface Cancellation { boolean cancelled(); }
    static final class Item { final String name, sha; final long size; Item(String name,long size,String sha){this.name=name;this.size=size;this.sha=sha;} }
    /**
     * Two lowercase digits per byte; masking with 255 turns a signed byte such as -1 into 255,
     * printed as ff.
     */
    static String hex(byte[] b){StringBuilder s=new StringBuilder();for(byte v:b)s.append(String.format(Locale.ROOT,"%02x",v&255));return s.toString();}
    static String digest(File f)throws Exception{MessageDigest d=MessageDigest.getInstance("SHA-256");try(InputStream in=new FileInputStream(f)){byte[] buf=new byte[65536];int n;while((n=in.read(buf))!=-1)d.update(buf,0,n);}return hex(d.digest());}
    /**
     * Reads at most 4 MiB, requires the header STICKERS<tab>1 and at least one row, and rejects
     * the whole index on the first bad row. A path must be default/<group>/<hash>.<ext>, whose
     * file name repeats that row's own hash, so it cannot hold .. or extra separators. Sizes must
     * run from 1 byte to MAX_FILE, the running total may not pass MAX_TOTAL, paths may not repeat,
     * and the 10,001st row throws. A non-numeric size throws NumberFormatException, and a carriage
     * return left at a line end fails the row.
     */
    static List<Item> parse(InputStream in)throws Exception{List<Item> out=new ArrayList<>();Set<String> seen=new HashSet<>();ByteArrayOutputStream bo=new ByteArrayOutputStream();byte[] buf=new byte[4096];int n;while((n=in.read(buf))!=-1){if(bo.size()+n>4*1024*1024)throw new IOException("index limit");bo.write(buf,0,n);}String[] rows=new String(bo.toByteArray(),StandardCharsets.UTF_8).split("\n");if(rows.length<2||!"STICKERS\t1".equals(rows[0]))throw new IOException("index version");long total=0;for(int i=1;i<rows.length;i++){String[] p=rows[i].split("\t",-1);if(p.length!=3||!p[2].matches("[0-9a-f]{64}"))throw new IOException("index row");String[] s=p[0].split("/",-1);if(s.length!=3||!s[0].equals("default")||!s[1].matches("[\\p{L}\\p{N}_-]{1,48}")||!s[2].matches(p[2]+"\\.(png|jpg|gif|webp)"))throw new IOException("unsafe entry");long size=Long.parseLong(p[1]);total+=size;if(size<=0||size>MAX_FILE||total>MAX_TOTAL||!seen.add(p[0])||out.size()>=MAX_COUNT)throw new IOException("entry limit");out.add(new Item(p[0],size,p[2]));}return out;}
    /**
     * Throws unless every indexed file exists, has its listed length, and resolves inside dir;
     * content hashes are not recomputed here.
     */
    static List<Item> installed(File dir)throws Exception{List<Item> out;try(InputStream in=new FileInputStream(new File(dir,"index.tsv"))){out=parse(in);}for(Item i:out){File f=new File(dir,i.name);if(!f.isFile()||f.length()!=i.size||!f.getCanonicalPath().startsWith(dir.getCanonicalPath()+File.separator))throw new IOException("incomplete pack");}return out;}
    /**
     * Takes the same inputs as installed, but only a missing or invalid index throws; files that
     * fail a check are left out of the result.
     */
    static List<Item> available(File dir) throws Exception {
        List<Item> parsed;
        try (InputStream in = new FileInputStream(new File(dir, "index.tsv"))) {
            parsed = parse(in);
        }
        List<Item> out = new ArrayList<>();
        File root = dir.getCanonicalFile();
        // The trailing separator keeps a sibling such as packs-old from passing as inside packs.
        String prefix = root.getPath() + File.separator;
        for (Item item : parsed) {
            File f = new File(root, item.name);
            // Because f is built from the canonical root, equality with its own canonical form
            // fails when any part of the item path is a symbolic link, even one that points inside
            // root.
            if (f.isFile() && f.length() == item.size
                    && f.getCanonicalPath().startsWith(prefix)
                    && f.getCanonicalFile().equals(f)) out.add(item);
        }
        return out;
    }
    // Extracts the archive into a new staging directory, checking every entry against the index; the staging directory is removed on failure.
    static void install(File archive,File staging,Cancellation cancel)throws Exception{if(staging.exists())throw new IOException("staging must be new");if(!staging.mkdirs())throw new IOException("staging create failed");try(ZipFile zip=new ZipFile(archive)){ZipEntry idx=zip.getEntry("index.tsv");if(idx==null||idx.getSize()>4*1024*1024)throw new IOException("missing index");List<Item> items;try(InputStream s=zip.getInputStream(idx)){items=parse(s);}Map<String,Item> meta=new HashMap<>();for(Item i:items)meta.put(i.name,i);Set<String> seen=new HashSet<>();Enumeration<? extends ZipEntry> en=zip.entries();while(en.hasMoreElements()){if(cancel.cancelled())throw new IOException("cancelled");ZipEntry e=en.nextElement();String name=e.getName();if(!seen.add(name)||e.isDirectory())throw new IOException("duplicate/extra entry");if(name.equals("index.tsv"))continue;Item meta1=meta.get(name);if(meta1==null||e.getSize()!=meta1.size)throw new IOException("unexpected entry");File out=new File(staging,name);if(!out.getCanonicalPath().startsWith(staging.getCanonicalPath()+File.separator))throw new IOException("unsafe path");if(!out.getParentFile().isDirectory()&&!out.getParentFile().mkdirs())throw new IOException("mkdir failed");MessageDigest d=MessageDigest.getInstance("SHA-256");long total=0;try(InputStream s=zip.getInputStream(e);OutputStream o=new FileOutputStream(out)){byte[] buf=new byte[65536];int n;while((n=s.read(buf))!=-1){if(cancel.cancelled())throw new IOException("cancelled");total+=n;if(total>meta1.size)throw new IOException("expanded size limit");o.write(buf,0,n);d.update(buf,0,n);}}if(total!=meta1.size||!hex(d.digest()).equals(meta1.sha))throw new IOException("content hash mismatch");}/* every indexed entry plus the index itself */if(seen.size()!=items.size()+1)throw new IOException("missing original");try(InputStream s=zip.getInputStream(idx);OutputStream o=new FileOutputStream(new File(staging,"index.tsv"))){byte[] buf=new byte[4096];int n;while((n=s.read(buf))!=-1)o.write(buf,0,n);}installed(staging);}catch(Exception e){remove(staging,staging);throw e;}}
    // Keeps the active version and the newest other complete version; older complete versions are removed once a week old.
    static void pruneVersions(File root,String active,long now)throws Exception{if(!active.matches("[0-9a-f]{64}"))throw new IOException("invalid active version");File dir=new File(root,active);if(!dir.getCanonicalFile().equals(dir.getAbsoluteFile()))throw new IOException("symlink current");installed(dir);File[] roots=root.listFiles();if(roots==null)return;List<File> valid=new ArrayList<>();for(File f:roots){if(!f.getName().matches("[0-9a-f]{64}")||f.getName().equals(active)||!f.isDirectory()||!f.getCanonicalFile().equals(f.getAbsoluteFile()))continue;try{installed(f);valid.add(f);}catch(Exception ignored){}}valid.sort((a,b)->Long.compare(b.lastModified(),a.lastModified()));for(int i=1;i<valid.size();i++){File v=valid.get(i);if(now-v.lastModified()>=7L*86_400_000L)remove(root,v);}}
    /**
     * Deletes depth-first, children before their directory. Each path is canonicalised and must
     * equal root or lie below it, so a child link whose target is outside root throws instead of
     * being followed. A path that is already gone is skipped. A failed delete throws after the
     * earlier children have already been removed.
     */
    static void remove(File root,File f)throws IOException{String r=root.getCanonicalPath(),p=f.getCanonicalPath();if(!p.equals(r)&&!p.startsWith(r+File.separator))throw new IOException("cleanup outside pack");if(f.isDirectory()){File[] kids=f.listFiles();if(kids!=null)for(File k:kids)remove(root,k);}if(f.exists()&&!f.delete())throw new IOException("cleanup failed");}
}
