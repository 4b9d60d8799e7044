/*
 * Chooses the picture a file gets in lists and image views: a registered icon for its extension, a
 * thumbnail fetched through ThumbnailLoader, or a theme default. The constructor fills a table
 * from extension hash to drawable id. getExtensionIcon and getExtensionBitmap read that table, and
 * applyIconToView uses it as the first choice before a thumbnail request. bindIcon decides per row
 * which path and type to thumbnail and which overlay sign a remote entry shows. loadThumbnail
 * either sets the picture on an ImageView or, with no view, returns a Bitmap.
 */
package com.fenbemex.resources;

import app.util.HashUtils;
import app.util.IntentUtils;
import app.util.MimeTypes;
import app.util.PathUtils;
import app.util.ViewTinter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.ImageView;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.FileListItemView;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.image.ImageDecoder;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.thumbcache.ThumbnailLoader;
import com.fenbemex.test.R;
import com.fenbemex.widgets.ListItemView;
import com.fenbemex.widgets.MiCircleImageView;

public final class FileIconProvider {
    /**
     * Callers can reach this loader too; onSizeChanged evicts entries from its cache by file id.
     */
    public final ThumbnailLoader loader = new ThumbnailLoader();
    /**
     * Keys are HashUtils.hashIgnoreCase of an extension, so lookups ignore case. Values are
     * drawable ids, and a missing key reads as 0.
     */
    private final SparseIntArray extensionIcons;

    public FileIconProvider() {
        super();
        // 149 is only the starting capacity; the array grows if more keys are put.
        this.extensionIcons = new SparseIntArray(149);
        this.registerExtensions(PathUtils.splitByPattern("png,jpg,jpeg,jpe,gif,bmp,wbmp,webp,tif,tiff,picture,ico,cur,tga,flif,bpg,dxt,dds,pcd,svg,jp2,jpx", ","), R.drawable.file_icon_image);
        // Registration order matters because a later put replaces an earlier one. tif is in both
        // the image list and this raw list, so it ends up with the raw icon.
        this.registerExtensions(PathUtils.splitByPattern("3fr,ari,arw,bay,crw,cr2,cap,data,dcs,dcr,dng,drf,eip,erf,fff,gpr,iiq,k25,kdc,mdc,mef,mos,mrw,nef,nrw,obm,orf,pef,ptx,pxn,r3d,raf,raw,rwl,rw2,rwz,sr2,srf,srw,tif,x3f", ","), R.drawable.file_icon_raw);
        this.registerExtensions(PathUtils.splitByPattern("apk", ","), R.drawable.file_icon_apk);
        this.registerExtensions(PathUtils.splitByPattern("doc,docx,rtf,odt,xps,mobi,opf,prc,azw,chm,fb2,djvu,djv,lrf,lrs", ","), R.drawable.file_icon_doc);
        this.registerExtensions(PathUtils.splitByPattern("cbr,cbz,cbt,cb7,cba", ","), R.drawable.file_icon_archive);
        this.registerExtensions(PathUtils.splitByPattern("mit", ","), R.drawable.file_icon_theme);
        this.registerExtensions(PathUtils.splitByPattern("epub", ","), R.drawable.file_icon_epub);
        this.registerExtensions(PathUtils.splitByPattern("db", ","), R.drawable.file_icon_db);
        this.registerExtensions(PathUtils.splitByPattern("pdf", ","), R.drawable.file_icon_pdf);
        this.registerExtensions(PathUtils.splitByPattern("mp3,wma,wav,mid,oga,ogg,emd,opus,spx,wv,mpc,mpp,mp+,ape,amr,m4a,m4b,m4p,flac,iff,aif,aiff,dsf,aifc,aac,ra,ram,au,3ga,a52,ac3,adt,adts,aob,awb,caf,dts,it,mka,mlp,mpa,mp1,mp2,mpga,oma,rmi,s3m,tta,voc,vqf,w64,xa,xm", ","), R.drawable.file_icon_audio);
        this.registerExtensions(PathUtils.splitByPattern("m3u,m3u8,pls,xspf,b4s,asx", ","), R.drawable.file_icon_playlist);
        this.registerExtensions(PathUtils.splitByPattern("txt", ","), R.drawable.file_icon_read);
        // rar, 7z and 001 are listed here and again in the next two calls, so they end with the
        // rar and 7z icons rather than the generic archive icon. Likewise, mp2 ends with the video
        // icon and msi with the system icon from later lists.
        this.registerExtensions(PathUtils.splitByPattern("zip,jar,7z,lz,rar,tar,gz,bz2,gzip,bzip2,xz,liz,lz4,lz5,zst,mib,tar.lzma,tar.gz,tar.bz2,tar.xz,tar.c,tgz,tbz2,txz,7z.001,mtz,b1,z,lzma,snappy,arj,zipx,pack,lla,klwp,obb,dump,ar,cpio,gtar,iso,ejb3,par,ear,sar,rpm,deb,cab,hfs,lzh,nsis,split,udf,wim,xar,apm,lha,msi,ntfs,fat,vhd,mbr,swm,mslz,cramfs,dmg,elf,macho,mub,pe,squashfs,ppmd,001,seven_zip,ext,gpt,ihex,qcow2,uefi,vdi,vmdk,pak,acsm,hwt", ","), R.drawable.file_icon_archive);
        this.registerExtensions(PathUtils.splitByPattern("rar", ","), R.drawable.file_icon_rar);
        this.registerExtensions(PathUtils.splitByPattern("7z,001", ","), R.drawable.file_icon_7z);
        this.registerExtensions(PathUtils.splitByPattern("torrent", ","), R.drawable.file_icon_torrent);
        this.registerExtensions(PathUtils.splitByPattern("jks,bks,ks,jce,jceks,keystore,ubr,uber,pk8,p8,p12,p10,csr,p7b,spc,p7c,p7m,p7r,p7s,p7a,key,cer,crl,crt,der,pem,pfx", ","), R.drawable.file_icon_key);
        this.registerExtensions(PathUtils.splitByPattern("cert,rsa", ","), R.drawable.file_icon_key);
        this.registerExtensions(PathUtils.splitByPattern("mp4,wmv,mpeg,m4v,amv,3gp,3g2,3gp2,3gpp2,asf,mkv,mpg,flv,webm,ts,avi,divx,rm,rmvb,mts,m2t,m2ts,mov,m2v,mod,mpe,mpeg2,mpeg4,mpv,nsv,tod,trp,tp,vob,vro,ogm,ogv,drc,dv,dvi,ogx,f4v,gvi,gxf,ismv,m1v,mp2,mp2v,mp4v,mpeg1,mpv2,mtv,mxf,mxg,nsv,nut,nuv,ogv,ps,rec,tts,wm,wtv,xesc", ","), R.drawable.file_icon_video);
        this.registerExtensions(PathUtils.splitByPattern("img,lrc,rc,sw,so,db-journal,trace,nomedia,nosearch,exe,msi,class", ","), R.drawable.file_icon_system);
        this.registerExtensions(PathUtils.splitByPattern("aes,enc", ","), R.drawable.file_icon_encrypted);
        this.registerExtensions(PathUtils.splitByPattern("tex,xml,fxml,htm,html,xhtml,css,json,micfg,mic,mht,maff,mhtml,rdf,kml,kmz,gml", ","), R.drawable.file_icon_markup);
        this.registerExtensions(PathUtils.splitByPattern("xslx,xls,xlsx,ods", ","), R.drawable.file_icon_excel);
        this.registerExtensions(PathUtils.splitByPattern("ppt,pptx,ppsx,pps,odp", ","), R.drawable.file_icon_ppoint);
        this.registerExtensions(PathUtils.splitByPattern("swf", ","), R.drawable.file_icon_swf);
        this.registerExtensions(PathUtils.splitByPattern("ttf,ttc,otf,woff,woff2", ","), R.drawable.file_icon_font);
    }

    /**
     * Puts each non-empty token into the table. Two strings with the same hash share one slot, and
     * the later icon wins.
     */
    private void registerExtensions(String[] exts, int icon) {
        int len;
        String ext;
        for(len = 0; len < exts.length; len = len+1) {
            ext = exts[len];
            // Empty tokens are skipped, so no registration is made for the empty string.
            if(ext.length() > 0) {
                this.extensionIcons.put(HashUtils.hashIgnoreCase(ext), icon);
            }
        }
    }

    /**
     * Fallback chain for a row that found no better picture: the registered extension icon, then a
     * thumbnail request for non-executable files, then the default file icon. The incoming loaded
     * flag is returned, replaced by the request result when a request is made.
     */
    private boolean applyIconToView(FileInfo fileInfo, FileListItemView itemView, int typeFlag, boolean loaded) {
        // useDefault is true only for an empty extension, so a file without an extension gets the
        // default icon here and makes no thumbnail request. An unregistered non-empty extension
        // returns null and moves on.
        Drawable icon = this.getExtensionIcon(fileInfo.extension, "".equals(fileInfo.extension));
        if(icon != null) {
            itemView.setFileIcon(icon);
            return loaded;
        }

        if(!fileInfo.executable) {
            loaded = this.loader.requestThumbnail(itemView, fileInfo.extension, fileInfo, typeFlag);
            if(loaded) {
                return loaded;
            }
        }

        itemView.setFileIcon(Theme.getResourceDrawable(R.drawable.file_icon_default));
        return loaded;
    }

    /**
     * Passing no ImageView makes loadThumbnail return the Bitmap rather than set it on a view.
     */
    private Bitmap createThumbnail(FileInfo fileInfo) {
        return this.loadThumbnail(null, fileInfo.path, fileInfo, fileInfo.getUniqueId(), fileInfo.remote, fileInfo.extension);
    }

    public final Bitmap getThumbnail(ImageView imageView, FileInfo fileInfo) {
        return this.loadThumbnail(imageView, fileInfo.path, fileInfo, fileInfo.getUniqueId(), fileInfo.remote, fileInfo.extension);
    }

    /**
     * With an ImageView, the picture is set on the view and null is returned. Without one, the
     * chosen Bitmap is returned, or null if none is found. A true boolean flag, which the callers
     * here fill from remote, short-circuits to the folder image.
     */
    public final Bitmap loadThumbnail(ImageView imageView, String path, FileInfo fileInfo, long id, boolean bool, String extension) {
        Bitmap bitmap = null;
        if(bool) {
            if(imageView == null) {
                return Theme.loadBitmap(R.drawable.folder);
            }

            ViewTinter.applyTint(imageView, null);
            imageView.setImageDrawable(Theme.getDrawable(R.drawable.folder, false));
            return null;
        }

        if(imageView != null) {
            // Only a MiCircleImageView showing a type 524288 file has its shader turned off before
            // tinting.
            if(imageView instanceof MiCircleImageView && fileInfo.type == 524288) {
                ((MiCircleImageView)imageView).useShader = false;
            }
            ViewTinter.applyTint(imageView, Theme.getFrameIcons());
        }

        int typeFlag = MediaStoreHelper.categoryForExtension(extension);
        // Only the four listed categories, plus ebook and font extensions, ask the loader for a
        // real thumbnail. Any other file goes straight to the extension icon.
        if(typeFlag == 524288 || typeFlag == 16384 || typeFlag == 65536 || typeFlag == 32768 || MimeTypes.isEbook(extension) || MimeTypes.isFont(extension)) {
            LoadResult<Bitmap> result;
            // An empty path skips the loader, and a null LoadResult counts as no thumbnail. Both
            // leave bitmap null, so the extension icon is tried next.
            if(TextUtils.isEmpty(path) || (result = this.loader.loadThumbnail(new ThumbnailLoader.ThumbnailRequest(null, path, fileInfo, id, typeFlag, "", extension, false, false))) == null) {
                bitmap = null;
            }
            else {
                bitmap = result.getBitmap();
            }

            if(imageView != null && bitmap != null) {
                // The frame tint is applied again for every category except 524288.
                if(typeFlag != 524288) {
                    ViewTinter.applyTint(imageView, Theme.getFrameIcons());
                }

                imageView.setImageBitmap(bitmap);
                return null;
            }
        }

        // Reached when no thumbnail bitmap exists. getExtensionBitmap always asks for a default,
        // so an unregistered extension still gets the default file icon when that drawable is a
        // BitmapDrawable.
        if(bitmap == null) {
            bitmap = this.getExtensionBitmap(extension);
            if(imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return null;
            }
        }

        // Non-null only when no ImageView was given, because every path that has a view returns
        // null after setting it.
        return bitmap;
    }

    /**
     * Only a BitmapDrawable can be turned into a Bitmap here; any other drawable type, such as a
     * vector, gives null.
     */
    public final Bitmap getExtensionBitmap(String extension) {
        Drawable icon = this.getExtensionIcon(extension, true);
        if(icon instanceof BitmapDrawable) {
            return ((BitmapDrawable)icon).getBitmap();
        }

        return null;
    }

    public final Drawable getThumbnailDrawable(FileInfo fileInfo) {
        return IntentUtils.toDrawable(this.createThumbnail(fileInfo));
    }

    /**
     * SparseIntArray.get returns 0 for an unregistered hash, so icon > 0 means a match. With no
     * match, useDefault picks between null and the default file icon.
     */
    public final Drawable getExtensionIcon(String extension, boolean useDefault) {
        int icon = this.extensionIcons.get(HashUtils.hashIgnoreCase(extension));
        if(icon > 0) {
            return Theme.getResourceDrawable(icon);
        }

        if(!useDefault) {
            return null;
        }

        return Theme.getResourceDrawable(R.drawable.file_icon_default);
    }

    /**
     * Drops the cached thumbnail for this id so the next request loads it again.
     */
    public final void onSizeChanged(long id) {
        this.loader.cache.evict(id);
        ImageDecoder.getInstance().isCached(String.valueOf(id));
    }

    /**
     * Sets the thumb and icon of one list row. Returns false only when a thumbnail request made on
     * the way was refused; rows that get only static drawables return true.
     */
    public final boolean bindIcon(ListItemView listItemView, FileInfo fileInfo) {
        Drawable icon;
        listItemView.dimmed = fileInfo.isHidden();
        // non-zero when the thumbnail is taken from the description path with the alternate type
        int typeFlag = 1;
        AppSettings settings = AppImpl.settings;
        int fileType;
        FileInfo info = null;
        // Starts true so that paths setting only static drawables report success. It turns false
        // only from a thumbnail request result.
        boolean result = true;
        String thumbPath;
        if(fileInfo.remote) {
            thumbPath = fileInfo.description;
            // A remote entry uses its description as thumbnail path and blockSize as the type only
            // when the row shows details, the entry is visible, the description is non-empty,
            // blockSize is positive and there is no alias. Example: description "a.jpg", blockSize
            // 16384 and aliasPath "" give typeFlag 1 and fileType 16384. With aliasPath "x"
            // instead, typeFlag is 0 and fileType comes from type.
            if((listItemView.item.hasDetails()) && !fileInfo.isHidden() && thumbPath.length() > 0 && fileInfo.blockSize > 0 && fileInfo.aliasPath.length() <= 0) {
                typeFlag = 1;
            }
            else {
                typeFlag = 0;
            }

            if(typeFlag != 0) {
                fileType = fileInfo.blockSize;
            }
            else {
                fileType = fileInfo.type;
            }
        }
        else if(fileInfo.aliasPath.length() > 0) {
            // Aliased local entries always use the fixed type 1048576 and thumbnail the alias
            // target path.
            fileType = 1048576;
            typeFlag = 0;
            thumbPath = fileInfo.aliasPath;
        }
        else {
            thumbPath = fileInfo.path;
            typeFlag = 0;
            fileType = fileInfo.type;
        }

        boolean isStorageNet = Storages.isLocalOrLegacyNetwork(fileInfo.path);
        if(fileInfo.remote) {
            // Every remote row gets the folder image as its thumb; the icon slot then carries an
            // overlay sign.
            listItemView.setThumbDrawable(true, Theme.getResourceDrawable(R.drawable.folder));
            if(!listItemView.item.hasDetails()) {
                icon = Theme.emptyDrawable;
            }
            else if(listItemView.expanded) {
                icon = Theme.getResourceDrawable(R.drawable.sign_encfs);
            }
            else if(typeFlag != 0) {
                info = FileInfo.create(fileInfo.provider, thumbPath, false);
                result = this.loader.requestThumbnail(listItemView, thumbPath, info, fileType);
                if(!result) {
                    listItemView.setIcon(Theme.emptyDrawable);
                }

                return result;
            }
            else if(fileInfo.aliasPath.length() > 0) {
                icon = Theme.getResourceDrawable(R.drawable.sign_sym);
            }
            else if(!listItemView.item.hasDetails()) {
                icon = Theme.emptyDrawable;
            }
            else {
                // The overlay sign follows the entry's own type, not fileType; rows with a
                // description-based type have already returned above.
                switch(fileInfo.type) {
                    case 16384: {
                        icon = Theme.getResourceDrawable(R.drawable.sign_image);
                        break;
                    }
                    case 32768: {
                        icon = Theme.getResourceDrawable(R.drawable.sign_audio);
                        break;
                    }
                    case 65536: {
                        icon = Theme.getResourceDrawable(R.drawable.sign_video);
                        break;
                    }
                    case 262144: {
                        icon = Theme.getResourceDrawable(R.drawable.sign_archive);
                        break;
                    }
                    case 524288: {
                        icon = Theme.getResourceDrawable(R.drawable.sign_apk);
                        break;
                    }
                    default: {
                        icon = Theme.emptyDrawable;
                        break;
                    }
                }
            }

            listItemView.setIcon(icon);
            return result;
        }
        else if(listItemView.item.hasDetails()) {
            if(fileInfo.aliasPath.length() > 0) {
                listItemView.setThumbDrawable(false, Theme.getFrameIcons());
                listItemView.setIconDrawable(true, Theme.getDrawable(R.drawable.file_icon_sym, false));
                return result;
            }

            // Because && binds tighter than ||, isStorageNet only limits raw images; ebook, font
            // and comic extensions enter this branch on any storage.
            if(isStorageNet && (MimeTypes.isRawImage(fileInfo.extension)) || MimeTypes.isEbook(fileInfo.extension) || MimeTypes.isFont(fileInfo.extension) || MimeTypes.isComic(fileInfo.extension)) {
                listItemView.setThumbDrawable(false, Theme.getFrameIcons());
                if(!fileInfo.executable) {
                    result = this.loader.requestThumbnail(listItemView, thumbPath, fileInfo, fileType);
                    if(result) {
                        return result;
                    }
                }

                // On a refused or skipped request, the extension icon or the default icon is
                // tried, with result carried through.
                return this.applyIconToView(fileInfo, listItemView, fileType, result);
            }

            // Images, apks and videos follow the same pattern: a thumbnail request for
            // non-executable files and, on refusal, the matching theme icon.
            if(fileType == 16384) {
                listItemView.setThumbDrawable(false, Theme.getFrameIcons());
                if(!fileInfo.executable) {
                    result = this.loader.requestThumbnail(listItemView, thumbPath, fileInfo, fileType);
                    if(result) {
                        return result;
                    }
                }

                icon = Theme.getImageIcon();
            }
            else if(fileType == 524288) {
                listItemView.setThumbDrawable(false, Theme.getFrameIcons());
                if(!fileInfo.executable) {
                    result = this.loader.requestThumbnail(listItemView, thumbPath, fileInfo, fileType);
                    if(result) {
                        return result;
                    }
                }

                icon = Theme.getApkIcon();
            }
            else if(fileType == 65536) {
                listItemView.setThumbDrawable(false, Theme.getFrameIcons());
                if(!fileInfo.executable) {
                    result = this.loader.requestThumbnail(listItemView, thumbPath, fileInfo, fileType);
                    if(result) {
                        return result;
                    }
                }

                icon = Theme.getVideoIcon();
            }
            else if(isStorageNet && fileType == 32768 && MimeTypes.isMedia(fileInfo.extension.toLowerCase())) {
                listItemView.setThumbDrawable(false, Theme.getFrameIcons());
                if(!fileInfo.executable) {
                    result = this.loader.requestThumbnail(listItemView, thumbPath, fileInfo, fileType);
                    if(result) {
                        return result;
                    }
                }

                icon = Theme.getAudioIcon();
            }
            else {
                listItemView.setThumbDrawable(false, Theme.getFrameIcons());
                return this.applyIconToView(fileInfo, listItemView, fileType, result);
            }

            // Reached only after a refused or skipped thumbnail request, so result may be false
            // even though an icon is shown.
            listItemView.setIconDrawable(true, icon);
            return result;
        }

        // In the mode without icons (128), both the thumb and the icon of a file are cleared.
        listItemView.setThumbDrawable(false, (Drawable) null);
        icon = null;
        listItemView.setIcon(icon);
        // Always true here, since no thumbnail is requested in this mode.
        return result;
    }
}
