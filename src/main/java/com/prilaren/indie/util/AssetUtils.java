/*
 * Reads and copies files from the app's bundled assets. The shared AssetManager is taken from
 * App.appContext when the class loads, so App.appContext must already be set before any member is
 * first used. readAssetAsString and readStreamAsString return text. copyAssetFile and copyAsset
 * write one asset to a path, creating parent folders through ensureFile, and copyAssetsDir walks
 * an asset folder recursively to mirror it under a target directory. Errors are printed and
 * swallowed rather than thrown, so callers see failure only as null results or missing files.
 */
package com.prilaren.indie.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.prilaren.indie.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 处理asset目录下文件的操作
 */
public class AssetUtils {

    //内部引用
    private final static Context context = App.appContext;
    private static AssetManager assets = context.getAssets();

    /**
     * The single instance, needed only for the instance method openAsset.
     */
    public final static AssetUtils instance = new AssetUtils();

    /**
     * 禁止实例化
     */
    private AssetUtils() {
    }

    /**
     * 读取asset下指定文件
     */
    public static String readAssetAsString(String assetPath) {
        // Returns null when the asset cannot be opened.
        AssetManager am = App.appContext.getAssets();
        String res = null;
        try {
            InputStream is = am.open(assetPath);
            res = readStreamAsString(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Reads line by line and appends "\n" after each line, so CRLF endings become LF and a
     * non-empty result always ends with a newline; for example "a\r\nb" gives "a\nb\n". It uses
     * the default charset and closes the caller's stream as well as its own readers. On a read
     * error, the text read so far is returned.
     */
    public static String readStreamAsString(InputStream is) {
        if (is == null) {
            return null;
        }

        InputStreamReader isr = null;
        BufferedReader br = null;
        StringBuilder result = null;
        try {
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            result = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                result.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }



    /**
     * 复制asset目录下的所有文件到指定目录 包含子目录内的文件
     * 该方法会创建存放的目录 无论是否已经存在
     *  @param oldPath  需要复制的源文件(夹)路径
     * @param newPath  拷贝到指定目录 包含新建的目录
     * @param override 如果文件已存在  是否覆盖
     */
    public static void copyAssetsDir(String oldPath, String newPath, boolean override) {
        // An empty oldPath lists the assets root, and a failed listing aborts the whole call.
        String[] fileNames;
        try {
            fileNames = assets.list(oldPath);//获取assets目录下的所有文件及目录名
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // A mkdirs failure is only logged; the file writes below then fail and are caught per
        // entry.
        File destDir = new File(newPath);
        if (!destDir.exists()) {
            if (!destDir.mkdirs()) {
                Log.e("--CopyAssets--", "cannot create directory.");
            }
        }
        for (String fileName : fileNames) {
            try {
                // Only names containing a dot are copied as files; any other name is recursed into
                // as a folder.
                if (fileName.contains(".")) {//如果是文件
                    //如果文件已经存在
                    File destFile = new File(destDir, fileName);
                    // With override, the existing file is deleted and rewritten, and the result of
                    // the delete is not checked. Without override, the file is left as it is.
                    if (destFile.exists()) {
                        if (!override) {
                            continue;
                        } else {
                            boolean delete = destFile.delete();
                        }
                    }

                    InputStream is;
                    // Asset paths are joined without a leading slash, so the root case opens the
                    // bare name.
                    if (oldPath.length() != 0) {
                        is = assets.open(oldPath + "/" + fileName);
                    } else {
                        is = assets.open(fileName);
                    }

                    try {
                        OutputStream fos = new FileOutputStream(destFile);
                        // The finally blocks close both streams even if the copy throws. The
                        // exception then reaches the per-entry catch, and the loop goes on to the
                        // next name.
                        try {
                            byte[] buffer = new byte[1024];
                            int byteCount;
                            while ((byteCount = is.read(buffer)) > 0) {//循环从输入流读取
                                //buffer字节
                                fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                            }
                        } finally {
                            fos.close();
                        }
                    } finally {
                        is.close();
                    }
                } else {//如果是目录
                    // The target folder gets a trailing slash. For example, newPath "/data/x" and
                    // entry "shaders" at the root give the target "/data/x/shaders/" and the
                    // source "shaders".
                    String dirNewPath = newPath.endsWith("/") ? newPath : newPath + "/";
                    dirNewPath += fileName + "/";
                    if (oldPath.length() == 0) {
                        copyAssetsDir(fileName, dirNewPath, override);//递归调用此方法
                    } else {
                        copyAssetsDir(oldPath + "/" + fileName, dirNewPath, override);//递归调用此方法
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 拷贝单个
     */
    public static void copyAsset(String assetPath, String outPath) {
        // Never overwrites an existing file.
        copyAssetFile(assetPath, outPath, false);
    }

    /**
     * 拷贝单个
     */
    public static void copyAssetFile(String assetPath, String outPath, boolean override) {
        // An existing file is deleted when override is set and otherwise returned untouched. A new
        // file gets its parent folders created first. On an IOException, the partly written file
        // is deleted.
        File file = new File(outPath);
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            if (file.exists()) {
                if (override) {
                    file.delete();
                } else {
                    return;
                }
            } else {
                ensureFile(outPath);
            }
            outputStream = new FileOutputStream(file);
            inputStream = assets.open(assetPath);
            byte[] buffer = new byte[1024];
            int res = 0;
            while ((res = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, res);
            }
        } catch (IOException e) {
            e.printStackTrace();

            try {
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e1) {
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates missing parent folders and then an empty file; the results of mkdirs and
     * createNewFile are ignored.
     */
    private static File ensureFile(String filePath) throws IOException {
        File file = new File(filePath);
        if (file.getParent() != null && !new File(file.getParent()).exists()) {
            new File(file.getParent()).mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }


    /**
     * Returns null if the asset cannot be opened; the caller must close a returned stream.
     */
    public InputStream openAsset(String path) {
        try {
            return assets.open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
