/*
 * Writes a server response stream to a file under external storage, creating the target directory
 * and choosing a name not yet taken. save returns the new file, or null after deleting any partial
 * file when a step throws.
 */
package com.meldavex.WeBrowser.core;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileSaver {
	/**
	 * 构造方法
	 */
	public FileSaver(HttpDownloader httpDownloader){
		this.downloader = httpDownloader;
		// The root ends with a slash, so relative paths such as WeBrowser/ can be appended
		// directly.
		this.storageRoot=Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}
	/** 所属下载器 */
	HttpDownloader downloader;
	
	/** 缓冲区大小 */
	private int bufferSize = 4096;

    /** 存储根地址 */
    private String storageRoot;

    /**
     * 保存文件
     * @param path 保存目录
     * @param defaultName 文件名
     * @param inputStream 服务器返回的流
     * @return 保存好的文件，保存失败时为null
     */
    public File save(String path,String defaultName,InputStream inputStream) {
    	File file = null;        
        FileOutputStream output = null;
        try {
        	//创建路径
        	this.makeRootPath(path);
        	//取得不重复的文件名
        	String shortUrl = this.uniqueFileName(path+defaultName);
        	//保存文件
            File target = new File(storageRoot + shortUrl);
            target.createNewFile();
            file = target;
            // The file was just created empty, so append mode writes from its start.
            output = new FileOutputStream(file, true);

            int data = 0;
            // Copies one byte per read until read returns -1 at the end of the stream.
            while ((data = inputStream.read()) != -1) {
                output.write(data);
            }
            inputStream.close();

            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure deletes the partly written file, so callers get either a complete file
            // or null.
            if (null != file) {
                file.delete();
                file = null;
            }
        } finally {
            try {
                if (null != output) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * 创建保存目录
     * @param path 保存目录
     */
    private void makeRootPath(String path){
    	File f = new File(storageRoot + path);
    	f.mkdir();
    }
    
    /**
     * 获取唯一文件名
     * @return 保存的文件名
     */
    private String uniqueFileName(String shortUrl){
    	// Splits at the last dot; e.g. WeBrowser/a.pdf becomes WeBrowser/a and .pdf, and if that
    	// is taken the loop tries WeBrowser/a(1).pdf, then a(2).pdf and so on. A name without a
    	// dot gets the number at the end.
    	int i=shortUrl.lastIndexOf('.');
    	if(i==-1) i=shortUrl.length();
    	String shortName = shortUrl.substring(0,i);
		String shortSuffix = shortUrl.substring(i);
		i=0;
    	while(new File(storageRoot + shortUrl).exists()){
    		shortUrl = shortName+"("+(++i)+")"+shortSuffix;
    	}
    	return shortUrl;
    }
}
