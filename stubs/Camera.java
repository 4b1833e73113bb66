/*
 * Stand-in for the network camera: a plain HTTP server on loopback that answers what the applet
 * reads, a JPEG snapshot, an MJPEG stream and the ACAS audio streams (pcm, mulaw, msadpcm),
 * each connection in its own thread.
 * Start: java Camera PORT [WIDTHxHEIGHT [MINUTESWEST [AUTHORIZATION]]]
 * With AUTHORIZATION set, a request without that exact Authorization header gets 401.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class Camera implements Runnable {
	private static final String BOUNDARY = "myboundary";
	private static final int SAMPLES = 512;		// samples of one audio frame, 8000 Hz

	public ServerSocket cServer;
	public volatile byte[] lastJpeg;	// the last snapshot served
	public volatile boolean bStallVideo;	// the MJPEG streams send nothing while set
	public volatile int iVideoRequests;
	private int iWidth = 640, iHeight = 480, iMinutesWest;
	private String strAuthorization;
	private int iFrameCount;

	public Camera(String[] args) throws IOException {
		cServer = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		if (args.length > 1) {
			String[] size = args[1].split("x");
			iWidth = Integer.parseInt(size[0]);
			iHeight = Integer.parseInt(size[1]);
		}
		if (args.length > 2) {
			iMinutesWest = Integer.parseInt(args[2]);
		}
		if (args.length > 3) {
			strAuthorization = args[3];
		}
	}

	public static void main(String[] args) throws IOException {
		Camera camera = new Camera(args);
		System.out.println("camera on http://127.0.0.1:" + camera.cServer.getLocalPort() + "/ " + camera.iWidth + "x" + camera.iHeight);
		camera.run();
	}

	public void run() {
		while (true) {
			try {
				Socket cSocket = cServer.accept();
				new Thread(() -> serve(cSocket)).start();
			}
			catch (IOException e) {
				System.out.println("camera: " + e);
				return;
			}
		}
	}

	private void serve(Socket cSocket) {
		try (Socket s = cSocket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			String strRequest = in.readLine();
			String strAuth = null, line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				if (line.regionMatches(true, 0, "Authorization:", 0, 14)) {
					strAuth = line.substring(14).trim();
				}
			}
			OutputStream out = s.getOutputStream();
			String strPath = (strRequest == null) ? "" : strRequest.split(" ")[1];
			if (strAuthorization != null && !strAuthorization.equals(strAuth)) {
				out.write("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\nContent-Length: 0\r\n\r\n".getBytes("ASCII"));
			}
			else if (strPath.startsWith("/image/jpeg.cgi")) {
				byte[] jpeg = makeJpeg();
				lastJpeg = jpeg;
				SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				response.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
						+ "\r\nx-width: " + iWidth + "\r\nx-height: " + iHeight + "\r\nDate: " + df.format(new Date())
						+ "\r\nx-tz-minuteswest: " + iMinutesWest + "\r\n\r\n").getBytes("ASCII"));
				response.write(jpeg);
				// in one piece but its last bytes, which come a moment later, as a network may deliver them
				out.write(response.toByteArray(), 0, response.size() - 16);
				out.flush();
				Thread.sleep(200);
				out.write(response.toByteArray(), response.size() - 16, 16);
			}
			else if (strPath.startsWith("/video/mjpg.cgi")) {
				iVideoRequests++;
				out.write(("HTTP/1.1 200 OK\r\nx-width: " + iWidth + "\r\nx-height: " + iHeight + "\r\nx-tz-minuteswest: " + iMinutesWest
						+ "\r\nContent-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n\r\n").getBytes("ASCII"));
				while (true) {
					while (bStallVideo) {
						Thread.sleep(100);
					}
					long lNow = System.currentTimeMillis();
					byte[] jpeg = makeJpeg();
					out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
							+ "\r\nx-ts-sec: " + lNow / 1000 + "\r\nx-ts-usec: " + (lNow % 1000) * 1000 + "\r\n\r\n").getBytes("ASCII"));
					out.write(jpeg);
					out.write("\r\n".getBytes("ASCII"));
					out.flush();
					Thread.sleep(100);
				}
			}
			else if (strPath.startsWith("/audio/ACAS")) {
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/ACAS\r\nx-tz-minuteswest: " + iMinutesWest + "\r\n\r\n").getBytes("ASCII"));
				streamAudio(out, strPath);
			}
			else {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ASCII"));
			}
			out.flush();
		}
		catch (Exception e) {
			System.out.println("camera: connection closed: " + e);
		}
	}

	/*
	 * Audio frames in real time: a 40-byte header and the payload of 512 samples.
	 */
	private void streamAudio(OutputStream out, String strPath) throws Exception {
		int iFormat = 1, iBits = 16, iPayload = SAMPLES * 2;		// pcm
		if (strPath.startsWith("/audio/ACAS-ULAW.cgi")) {
			iFormat = 7;
			iBits = 8;
			iPayload = SAMPLES;
		}
		else if (strPath.startsWith("/audio/ACAS-MSADPCM.cgi")) {
			iFormat = 2;
			iBits = 4;
			iPayload = 262;
		}
		long lStart = System.currentTimeMillis();
		for (long n = 0; ; n++) {
			long lTime = lStart + n * SAMPLES * 1000 / 8000;
			long lWait = lTime - System.currentTimeMillis();
			if (lWait > 0) {
				Thread.sleep(lWait);
			}
			ByteBuffer bb = ByteBuffer.allocate(40 + iPayload).order(ByteOrder.LITTLE_ENDIAN);
			bb.put(new byte[] {0, 0, 1, (byte) 0xF6});
			bb.putInt(16, (int) (lTime / 1000));
			bb.putInt(20, (int) (lTime % 1000) * 1000);
			bb.putShort(28, (short) iFormat);
			bb.putShort(30, (short) 1);
			bb.putShort(32, (short) iBits);
			bb.position(40);
			for (int i = 0; i < SAMPLES && iFormat != 2; i++) {
				short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * SAMPLES + i) / 8000));
				if (iFormat == 1) {
					bb.putShort(sample);
				}
				else {
					bb.put(muLawEncode(sample));
				}
			}
			if (iFormat == 2) {
				// a silent MS ADPCM block: predictor 0, delta 16, both first samples 0, zero nibbles
				bb.putShort(41, (short) 16);
			}
			out.write(bb.array());
			out.flush();
		}
	}

	/*
	 * G.711 mu-law: bias, segment and mantissa, inverted.
	 */
	private static byte muLawEncode(short sample) {
		int iSign = (sample < 0) ? 0x80 : 0;
		int iValue = Math.min(Math.abs((int) sample), 32635) + 0x84;
		int iSegment = 7;
		while (iSegment > 0 && (iValue & (0x4000 >> (7 - iSegment))) == 0) {
			iSegment--;
		}
		int iMantissa = (iValue >> (iSegment + 3)) & 0x0F;
		return (byte) ~(iSign | (iSegment << 4) | iMantissa);
	}

	/*
	 * A JPEG made now: the camera's time and a frame count.
	 */
	private byte[] makeJpeg() throws IOException {
		BufferedImage image = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		int iCount;
		synchronized (this) {
			iCount = ++iFrameCount;
		}
		g.setColor(new Color(40, 60, 90));
		g.fillRect(0, 0, iWidth, iHeight);
		g.setColor(Color.ORANGE);
		g.fillOval((iCount * 8) % iWidth, iHeight / 2, iHeight / 4, iHeight / 4);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, Math.max(iHeight / 16, 10)));
		g.drawString(new Date() + "  #" + iCount, 10, iHeight / 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
