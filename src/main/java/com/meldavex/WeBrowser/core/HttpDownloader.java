/*
 * Downloads a URL to a file. openStream opens an HTTP connection carrying the given cookie and
 * user agent headers, and download passes the resulting stream to a FileSaver along with the
 * target directory and default name. The connection is kept in an instance field so that
 * download's cleanup can disconnect it afterwards, and each call overwrites that field.
 */
package com.meldavex.WeBrowser.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 基于URL的下载器 
 */
public final class HttpDownloader {
	public WeBrowser browser;
	public HttpDownloader(WeBrowser browser){
		this.browser = browser;
	}
    HttpURLConnection httpURLConnection;
    private InputStream openStream(final String urlStr, final String cookie, final String userAgent) {
        InputStream inputStream = null;
        URL url = null;
        try {
            url = new URL(urlStr);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("User-Agent", userAgent);
            httpURLConnection.setRequestProperty("Cookie", cookie);
            // A URL or I/O error is printed, and null is returned instead of a stream; the field
            // may still hold the opened connection.
            inputStream = httpURLConnection.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * 下载文件
     * @param urlStr 文件请求路径
     * @param path 保存目录
     * @return 保存好的文件
     */
    public File download(final String urlStr,final String path, final String defaultName, final String cookie, final String userAgent) {
        InputStream stream = null;
        File file = null;
        try {
        	FileSaver saver=new FileSaver(this);
        	stream=openStream(urlStr,cookie,userAgent);
        	file = saver.save(path,defaultName,stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the stream and disconnecting run even when saving throws, and in that case
            // the returned file stays null.
            try {
                if (null != stream) {
                    stream.close();
                }
                if (null != httpURLConnection) {
                    httpURLConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }
}
