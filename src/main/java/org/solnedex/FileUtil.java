/*
 * Static helpers that open, write and read files by path and close handles quietly. I/O errors are
 * printed to the error stream and reported through a false or null result instead of being thrown.
 * writeFile goes through openFile, so missing parent directories are created before the stream
 * opens.
 */
package org.solnedex;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 文件操作相关工具,读写错误不向外抛出
 */
public class FileUtil {
	/**
	 * 打开指定路径,如果对应的父目录不存在,则试图建立多层目录
	 * @param filePath 路径
	 * @return 路径文件定位句柄
	 */
	public static File openFile(String filePath) {
		File file = new File(filePath);
		// Directories are created only when the file itself is absent. The result of mkdirs is
		// ignored, so a failure only shows up when the stream is opened.
		if (!file.exists()) {
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		return file;
	}
	
	/**
	 * 写入字符串到指定文件,要求路径是绝对路径
	 * @param data		需要写入的数据内容
	 * @param filePath	输出文件
	 */
	public static boolean writeFile(String data, String filePath) {
		boolean	suc	= true;
		FileOutputStream os = null;
		try {
			// FileOutputStream truncates an existing file, so null data leaves an empty file and
			// the method still returns true.
			os = new FileOutputStream(openFile(filePath));
			if (data != null) {
				os.write(data.getBytes());
			}
		} catch (Exception e) {
			suc	= false;
			e.printStackTrace();
		}
		if (os != null) {
			try {
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return suc;
	}

	/**
	 * 读入字符串信息,要求路径是绝对路径,如果指定的容量小于等于0,将采用默认2K容量
	 * @param filePath 文件路径
	 * @param maxSize 最多容纳的byte数,0为默认最大值(2K)
	 * @return 得到的文件内容,失败时为null
	 */
	public static String readFile(String filePath, int maxSize) {
		String res = null;
		if(maxSize <= 0) {
			maxSize = 2048;
		}
		FileInputStream is = null;
		try {
			File file = new File(filePath);
			// A missing file yields null rather than an empty string.
			if(file.exists()) {
				is = new FileInputStream(file);
				byte[] temp = new byte[maxSize];
				// A single read fills at most maxSize bytes. The -1 returned for an empty file
				// becomes an empty string, and the bytes are decoded with the platform default
				// charset.
				int len = is.read(temp);
				res = new String(temp, 0 , len < 0 ? 0 : len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(is != null) {
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * 安全关闭一个句柄
	 * @param i		要关闭的对象
	 * @return  true 	为正常,false为不正常
	 */
	public static boolean closeQuietly(Closeable i) {
		boolean ok = true;
		if(i != null){
			try {
				i.close();
			} catch (Exception e) {
				// Close failures are swallowed without printing; only the false return reports
				// them.
				ok = false;
			} 
		}
		return ok;
	}
}
