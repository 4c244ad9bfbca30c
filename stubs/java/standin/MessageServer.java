/*
 * Stand-in written for this project: the message server of the stand-in (it stands in for the
 * message server of a backend system). It answers the logon-group lookups of the project's native
 * layer replacement in the line protocol described in the header of stubs/native/rfcnative.c,
 * from the settings file.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Message server: one request line, answer lines; several requests per connection. Requests:
 * GETMS group, APPLSRV, ASFORLG group, SID.
 */
final class MessageServer
{
	private final StandinSystem system;

	MessageServer(StandinSystem system)
	{
		this.system = system;
	}

	void serve(Socket s)
	{
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				String answer = answer(line.trim());
				out.write(answer.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}
		catch (IOException e) {
			StandinSystem.log("message server connection: " + e);
		}
		finally {
			try {
				s.close();
			}
			catch (IOException e) {
				// nothing to do
			}
		}
	}

	/** The answer lines to one request, each ended by a line feed. */
	String answer(String request)
	{
		String[] w = request.split("\\s+", 2);
		String cmd = w[0].toUpperCase();
		String group = w.length > 1 ? w[1].trim() : "";
		if (group.length() == 0)
			group = "PUBLIC";
		if (cmd.equals("SID"))
			return "OK " + system.sid + "\n";
		if (cmd.equals("GETMS"))
			return system.groups.contains(group) ? "OK 127.0.0.1 " + system.gatewayPort + " " + system.sysnr + "\n" : "ERR -6\n";
		if (cmd.equals("APPLSRV")) {
			StringBuilder sb = new StringBuilder();
			for (String g : system.groups)
				sb.append("LG ").append(g).append('\n');
			return sb.append(server()).append("END\n").toString();
		}
		if (cmd.equals("ASFORLG"))
			return system.groups.contains(group) ? server() + "END\n" : "ERR -6\n";
		return "ERR -3\n";
	}

	/** The row of the one application server, which points at the stand-in gateway. */
	private String server()
	{
		return "AS asname=" + system.host + "_" + system.sid + "_" + system.sysnr + "\thostname=127.0.0.1\tport=32" + system.sysnr
				+ "\tsapserv=sapgw" + system.sysnr + "\tsnc=\n";
	}
}
