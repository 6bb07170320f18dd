/*
 * Starts one prosody process per JVM from a config template whose data and module paths are filled
 * in. If port 5222 is already taken, it stops the running server and waits up to ten seconds for
 * the port to free up. It then waits up to thirty seconds for the port to open, and throws if the
 * process dies first or that time runs out.
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * 应用的 XMPP 服务器：Debian 的 prosody 0.12，配置和模块在 stubs/prosody，数据在 target/prosody。
 * 每个 JVM 启动一次，JVM 退出时对它自己的 pid 发 TERM。
 */
public class XmppServer {
	/** prosody 的 data_path（accounts、offline 等存储都在这里） */
	public static final File DATA = new File("target/prosody").getAbsoluteFile();
	public static final int PORT = 5222;

	private static Process prosody;

	public static synchronized void start() throws Exception {
		if (prosody != null && prosody.isAlive())
			return;
		if (listening()) {
			// Debian 软件包可能自己启动了一个 prosody 占着 5222：先停掉它
			new ProcessBuilder("bash", "-c", "service prosody stop; kill $(cat /run/prosody/prosody.pid 2>/dev/null) 2>/dev/null")
					.inheritIO().start().waitFor();
			for (int i = 0; i < 100 && listening(); i++)
				Thread.sleep(100);
		}
		DATA.mkdirs();
		File modules = new File("stubs/prosody").getAbsoluteFile();
		String cfg = new String(Files.readAllBytes(new File(modules, "prosody.cfg.lua").toPath()), StandardCharsets.UTF_8)
				.replace("@DATA@", DATA.getPath()).replace("@MODULES@", modules.getPath());
		File cfgFile = new File(DATA, "prosody.cfg.lua");
		Files.write(cfgFile.toPath(), cfg.getBytes(StandardCharsets.UTF_8));
		// exec：bash 的 pid 就是 prosody 的 pid
		final Process p = new ProcessBuilder("bash", "-c", "exec prosody -F --config \"$0\"", cfgFile.getPath())
				.redirectErrorStream(true).redirectOutput(new File(DATA, "prosody.out")).start();
		prosody = p;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			p.destroy();
			try {
				p.waitFor(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}));
		long end = System.currentTimeMillis() + 30000;
		while (!listening()) {
			if (!p.isAlive() || System.currentTimeMillis() > end)
				throw new IllegalStateException("prosody did not start, see " + DATA + "/prosody.log");
			Thread.sleep(100);
		}
	}

	private static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
