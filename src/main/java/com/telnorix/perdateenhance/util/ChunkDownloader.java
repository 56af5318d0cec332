/*
 * Downloads one inclusive byte range of a URL with an HTTP Range GET and writes it at the same
 * offset in the file from ImageUtil.getImageDir(), keeping the next offset in a checkpoint file
 * <taskId>.txt on external storage so a later run resumes there. Each buffer written advances
 * startOffset, rewrites the checkpoint, adds to downloadedBytes, sets the progress bar and sends
 * empty message 0. Any exception is printed and ends the task.
 */
package com.telnorix.perdateenhance.util;

import android.os.Environment;
import android.os.Handler;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class ChunkDownloader implements Runnable {

	private int startOffset;
	private int endOffset;
	private String url;
	private int taskId;
	/**
	 * Progress value for the bar: it starts from the caller's value and grows by each byte this
	 * task writes or recovers from the checkpoint.
	 */
	private int downloadedBytes;
	private Handler handler;
	private ProgressBar progressBar;

	public ChunkDownloader(int taskId, int start, int end, String url,
			Handler handler, int downloadedBytes,ProgressBar progressBar) {
		startOffset = start;
		endOffset = end;
		this.url = url;
		this.taskId = taskId;
		this.handler = handler;
		this.downloadedBytes = downloadedBytes;
		this.progressBar = progressBar;
	}

	@Override
	public void run() {
		try {
			URL siteUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) siteUrl
					.openConnection();
			File bakFile = new File(Environment.getExternalStorageDirectory(),
					taskId + ".txt");
			// 设置连接方式
			conn.setRequestMethod("GET");
			// 设置连接超时
			conn.setConnectTimeout(5000);
			// 检查断点记录是否存在
			if (bakFile.exists() && bakFile.length() > 0) {
				// 如果存在，则读取断点并设置给HttpURLConnection对象
				FileInputStream fis = new FileInputStream(bakFile);
				byte[] buffer = new byte[1024];
				// The checkpoint is read as a decimal offset. With start 1000 and a saved 1500,
				// 500 bytes count as done and the request starts at 1500. Non-numeric content
				// throws and stops the task.
				int len = fis.read(buffer);
				// 读取文件中的开始位置
				int tmpStart = Integer.parseInt(new String(buffer, 0, len));
				synchronized (new String()) {
					if (tmpStart - startOffset >= 0) {
						// 如果读取到的大于则赋值给downloadedBytes变量
						int downloaded = tmpStart - startOffset;
						downloadedBytes = downloadedBytes + downloaded;
					}
				}
				startOffset = tmpStart;
				fis.close();
			}

			conn.setRequestProperty("Range", "bytes=" + startOffset + "-" + endOffset);

			int respCode = conn.getResponseCode();
			// Only 206 Partial Content writes anything; any other code leaves the file and the
			// checkpoint as they were.
			if (respCode == 206) {
				RandomAccessFile raf = new RandomAccessFile(getDownloadDir(),
						"rw");
				try {
					// Seeking places this range at its own position in the shared file rather than
					// at its start.
					raf.seek(startOffset);

					InputStream is = conn.getInputStream();
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) != -1) {
						raf.write(buffer, 0, len);

						// Opening without append truncates, so the checkpoint always holds just
						// the latest offset.
						FileOutputStream bakFos = new FileOutputStream(bakFile);
						startOffset += len;
						synchronized(new String()) {
							downloadedBytes += len;
							progressBar.setProgress(downloadedBytes);
							handler.sendEmptyMessage(0);
						}
						// 将当前下载的开始位置写到文件去
						bakFos.write(("" + startOffset).getBytes());
						bakFos.flush();
						bakFos.close();
					}
				} finally {
					conn.disconnect();
					raf.close();
				}
				// Reached only when the stream ended without an exception, so an interrupted range
				// keeps its checkpoint.
				bakFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getDownloadDir() {
		return ImageUtil.getImageDir();
	}
}
