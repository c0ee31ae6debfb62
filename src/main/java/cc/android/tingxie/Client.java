/*
 * Opens a TCP connection to the given host and port and writes the request string once as UTF-8.
 * It then half-closes the output and collects everything the server sends until the server closes
 * the connection. The constructor only stores the settings, and inputstr does all the blocking
 * work. Any failure returns "".
 */
package cc.android.tingxie;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/*
 * TCP连接服务器：发送一次，读到服务器关闭为止
 */
public class Client {
	private String ip;
	private int port;
	private String send;
	private int timeout;

	public Client(String ip, int port, String send, int timeoutSeconds) {
		this.ip = ip;
		this.port = port;
		this.send = send;
		// Seconds become milliseconds because both connect and setSoTimeout take milliseconds; 10
		// becomes 10000.
		this.timeout = timeoutSeconds * 1000;
	}

	/*
	 * 返回服务器的回复，失败返回""
	 */
	public String inputstr() {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ip, port), timeout);
			// The same timeout limits each read, so a server that stays silent makes read throw
			// and the method return "".
			socket.setSoTimeout(timeout);
			OutputStream out = socket.getOutputStream();
			out.write(send.getBytes("UTF-8"));
			out.flush();
			// Half-closing tells the server the request is complete while the input side stays
			// open for the reply.
			socket.shutdownOutput();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}
}
