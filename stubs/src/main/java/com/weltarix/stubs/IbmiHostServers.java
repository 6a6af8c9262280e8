package com.weltarix.stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the IBM i host servers that jt400's AS400 object signs on to for IFS file access,
 * on 127.0.0.1: the port mapper (449), the sign-on server (as-signon, 8476) and the file server
 * (as-file, 8473). It answers only the exchanges of new AS400(...), connectService(AS400.FILE),
 * authenticate(...), isConnected(), isConnectionAlive() and disconnectAllServices(): the port
 * mapper's lookup; on the sign-on server exchange attributes, sign-on info and end server; on the
 * file server exchange random seeds and start server, after which the connection stays open until
 * the client closes it. Any other request closes the connection.
 * <p>
 * It knows one user profile, LAMBDA with password lambda-pw (the IBM i user of stubs/ibmi.sql), and
 * checks the password level 2 (SHA-1) substitute built from each connection's seeds, answering a
 * wrong password or an unknown user with IBM i's return codes for them. It announces release
 * V6R1, for which jt400's isConnectionAlive() needs no ping.
 */
public class IbmiHostServers {

	static final int PORT_MAPPER = 449;
	static final int SIGNON = 8476;
	static final int FILE = 8473;

	private static final String USER = "LAMBDA";
	private static final String PASSWORD = "lambda-pw";
	private static final int VERSION_V6R1 = 0x00060100;
	private static final int DATASTREAM_LEVEL = 5;
	private static final byte PASSWORD_LEVEL = 2;
	private static final int SERVER_CCSID = 37;
	private static final int USER_ID_UNKNOWN = 0x00020001;
	private static final int PASSWORD_INCORRECT = 0x0003000B;

	private static final Charset EBCDIC = Charset.forName("IBM037");
	private static final SecureRandom random = new SecureRandom();

	private interface Exchange {
		void run(DataInputStream in, OutputStream out) throws IOException;
	}

	public void start() throws IOException {
		listen(PORT_MAPPER, IbmiHostServers::portMapper);
		listen(SIGNON, IbmiHostServers::signon);
		listen(FILE, IbmiHostServers::file);
	}

	private static void listen(int port, Exchange exchange) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while (true) {
				Socket socket;
				try {
					socket = server.accept();
				} catch (IOException e) {
					return;
				}
				new Thread(() -> {
					try (socket) {
						exchange.run(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
					} catch (IOException e) {
						// the client went away
					}
				}).start();
			}
		}, "ibmi-" + port).start();
	}

	/** The client writes the bare service name; the answer is 0x2B and the port, or 0x2D for none. */
	private static void portMapper(DataInputStream in, OutputStream out) throws IOException {
		byte[] name = new byte[32];
		int length = in.read(name);
		String service = length > 0 ? new String(name, 0, length, StandardCharsets.US_ASCII) : "";
		int port = service.equals("as-signon") ? SIGNON : service.equals("as-file") ? FILE : 0;
		out.write(ByteBuffer.allocate(5).put((byte) (port > 0 ? 0x2B : 0x2D)).putInt(port).array());
		out.flush();
	}

	private static void signon(DataInputStream in, OutputStream out) throws IOException {
		byte[] clientSeed = null;
		byte[] serverSeed = seed();
		for (byte[] request; (request = read(in)) != null;) {
			switch (requestId(request)) {
			case 0x7003 -> {
				clientSeed = params(request, 20).get(0x1103);
				reply(out, request, 0xF003, 0, param(0x1101, ByteBuffer.allocate(4).putInt(VERSION_V6R1).array()),
						param(0x1102, ByteBuffer.allocate(2).putShort((short) DATASTREAM_LEVEL).array()),
						param(0x1103, serverSeed), param(0x1119, new byte[] { PASSWORD_LEVEL }));
			}
			case 0x7004 -> {
				int rc = check(params(request, 21), clientSeed, serverSeed);
				reply(out, request, 0xF004, rc,
						rc == 0 ? param(0x1114, ByteBuffer.allocate(4).putInt(SERVER_CCSID).array()) : new byte[0]);
			}
			default -> {
				return; // 0x7006 end server
			}
			}
		}
	}

	private static void file(DataInputStream in, OutputStream out) throws IOException {
		byte[] clientSeed = null;
		byte[] serverSeed = seed();
		for (byte[] request; (request = read(in)) != null;) {
			switch (requestId(request)) {
			case 0x7001 -> {
				clientSeed = Arrays.copyOfRange(request, 20, 28);
				reply(out, request, 0xF001, 0, serverSeed);
			}
			case 0x7002 -> {
				int rc = check(params(request, 22), clientSeed, serverSeed);
				reply(out, request, 0xF002, rc);
				if (rc != 0) {
					return;
				}
			}
			default -> {
				return;
			}
			}
		}
	}

	/** 0 when the user ID (0x1104) and the password substitute (0x1105) match the one profile. */
	private static int check(Map<Integer, byte[]> params, byte[] clientSeed, byte[] serverSeed) {
		String userId = params.containsKey(0x1104) ? new String(params.get(0x1104), EBCDIC) : "";
		if (!userId.trim().equals(USER)) {
			return USER_ID_UNKNOWN;
		}
		byte[] user = userId.getBytes(StandardCharsets.UTF_16BE);
		byte[] token = sha1(user, PASSWORD.getBytes(StandardCharsets.UTF_16BE));
		byte[] substitute = sha1(token, serverSeed, clientSeed, user, new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 });
		return MessageDigest.isEqual(substitute, params.get(0x1105)) ? 0 : PASSWORD_INCORRECT;
	}

	private static byte[] sha1(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			for (byte[] part : parts) {
				md.update(part);
			}
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] seed() {
		byte[] seed = new byte[8];
		random.nextBytes(seed);
		return seed;
	}

	/** One data stream: a 20-byte header whose first 4 bytes give the whole length; null at the end. */
	private static byte[] read(DataInputStream in) throws IOException {
		byte[] header = new byte[20];
		try {
			in.readFully(header);
		} catch (EOFException e) {
			return null;
		}
		byte[] request = Arrays.copyOf(header, ByteBuffer.wrap(header).getInt());
		in.readFully(request, 20, request.length - 20);
		return request;
	}

	private static int requestId(byte[] request) {
		return ByteBuffer.wrap(request).getShort(18) & 0xFFFF;
	}

	/** The code points from offset on: 4-byte length (itself included), 2-byte code point, value. */
	private static Map<Integer, byte[]> params(byte[] request, int offset) {
		Map<Integer, byte[]> params = new HashMap<>();
		ByteBuffer buffer = ByteBuffer.wrap(request);
		while (offset + 6 <= request.length) {
			int length = buffer.getInt(offset);
			if (length < 6 || offset + length > request.length) {
				break;
			}
			params.put(buffer.getShort(offset + 4) & 0xFFFF, Arrays.copyOfRange(request, offset + 6, offset + length));
			offset += length;
		}
		return params;
	}

	private static byte[] param(int codePoint, byte[] value) {
		return ByteBuffer.allocate(6 + value.length).putInt(6 + value.length).putShort((short) codePoint).put(value)
				.array();
	}

	/** The reply header carries the request's server ID and correlation, then the return code. */
	private static void reply(OutputStream out, byte[] request, int replyId, int rc, byte[]... parts) throws IOException {
		int length = 24 + Arrays.stream(parts).mapToInt(part -> part.length).sum();
		ByteBuffer reply = ByteBuffer.allocate(length).putInt(length).putShort((short) 0).put(request, 6, 2).putInt(0)
				.put(request, 12, 4).putShort((short) 0).putShort((short) replyId).putInt(rc);
		for (byte[] part : parts) {
			reply.put(part);
		}
		out.write(reply.array());
		out.flush();
	}
}
