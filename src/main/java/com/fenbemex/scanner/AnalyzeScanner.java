/*
 * Walks the items that FileOperations.executeOn delivers for rootPath, computes each item's MD5
 * from its stream and groups items by digest to spot duplicates, logging one line per item. The
 * listener hears each path as it is visited and is told through onFinished when the run ends,
 * whether it succeeded or failed. The grouping map is cleared at the start and in finally, so it
 * holds data only while run is active.
 */
package com.fenbemex.scanner;

import app.util.DebugLog;
import app.util.HashUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.SizeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyzeScanner extends BaseScanner {

    private final String rootPath;
    private long fileCount;
    /**
     * get never returns null: a digest not seen yet gets a fresh empty list stored first, so
     * callers can add to it at once. Keys must be Strings because of the cast.
     */
    private final Map<String, List<FileInfo>> filesByHash = new HashMap<String, List<FileInfo>>() {
        @Override
        public List<FileInfo> get(Object key) {
            List<FileInfo> list = super.get(key);
            if (list == null)
                super.put((String) key, list = new ArrayList<FileInfo>());
            return list;
        }

    };

    public AnalyzeScanner(Listener listener, String rootPath) {
        super(listener);
        this.rootPath = rootPath;
    }

    @Override
    public String getTag() {
        return "Analyze_Scanner";
    }

    @Override
    public void run() {
        try {
            filesByHash.clear();
            fileCount = 0;
            final FileInfo root = FileInfo.create(ArchiveResolver.resolveNoCreate(rootPath), rootPath, true);
            FileOperations.executeOn(root, new CloudService.ItemListener() {
                @Override
                public void onItem(FileInfo item) {
                    fileCount++;
                    String path = item.getPath();
                    listener.onPath(path);
                    String[] hashes = HashUtils.digestStreamMulti(item.openStream(0), item.getProviderType(), new String[]{"MD5"});
                    // An item whose digest cannot be computed is still counted in fileCount but is
                    // not grouped.
                    if (hashes == null) {
                        DebugLog.logErrorTag(getTag(), "Hash null!");
                        return;
                    }
                    String hash = hashes[0];
                    List<FileInfo> files = filesByHash.get(hash);
                    files.add(item);
                    StringBuilder log = new StringBuilder();
                    // The marker appears from the second item that shares a digest, because the
                    // current item is already in the list.
                    log.append("#").append(fileCount).append(files.size() > 1 ? " [Duplicate]" : "");
                    log.append(item.getName()).append(" - ").append(SizeUtils.formatSizeWithPrecision(item.getExtraSize(), true));
                    log.append(" > \n   md5:").append(hash).append(" ");
                    DebugLog.logInfoTag(getTag(), log.toString());
                }
            });
        } catch (Exception ex) {
            DebugLog.logErrorException(getTag(), ex);
        } finally {
            // Runs in finally, so the listener is notified even after an exception.
            listener.onFinished(this);
            filesByHash.clear();
        }
    }
}
