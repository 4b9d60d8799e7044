package com.fenbemex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Link sharing against the transfer service's stand-in (stubs/transfer-server) on 127.0.0.1: a file shared to
 * the screen is sent for a key, and the key receives it again.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkSharingTest {
	private Process server;
	private File root;
	private File shared;

	@Before
	public void start() throws Exception {
		FreshProcess.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = Files.createTempDirectory("transfer").toFile();
		shared = new File(Environment.getExternalStorageDirectory(), "a.txt");
		Files.write(shared.toPath(), "shared by link\n".getBytes());
	}

	@After
	public void stop() {
		if (server != null) {
			server.destroy();
		}
		System.clearProperty("transfer.server");
	}

	private void serve(String... options) throws Exception {
		List<String> command = new ArrayList<>(List.of("python3", "stubs/transfer-server/server.py", root.getPath(), "0"));
		command.addAll(List.of(options));
		server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		System.setProperty("transfer.server", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
	}

	/** The screen as sharing a file opens it; its log once the button's task is done. */
	private static List<String> run(Intent intent, String key, int button) throws Exception {
		LordaLorActivity activity = Robolectric.buildActivity(LordaLorActivity.class, intent).setup().get();
		activity.keyEditText.setText(key);
		activity.findViewById(button).performClick();
		List<String> log = new ArrayList<>();
		for (int i = 0; i < 100 && !log.contains("Done") && !log.contains(activity.getString(R.string.operation_failed)); i++) {
			FreshProcess.settle(1);
			ListAdapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
			log.clear();
			for (int j = 0; j < adapter.getCount(); j++) {
				log.add(String.valueOf(adapter.getItem(j)));
			}
		}
		return log;
	}

	private Intent share() {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
	}

	private String send() throws Exception {
		List<String> log = run(share(), "", R.id.send_button);
		assertTrue(log.toString(), log.contains("a.txt (15 B)") && log.contains("Done"));
		Matcher key = Pattern.compile("Key: (\\d{8})").matcher(log.toString());
		assertTrue(log.toString(), key.find());
		assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(new File(root, key.group(1) + "/a.txt").toPath()));
		return key.group(1);
	}

	@Test
	public void sendThenReceiveByKey() throws Exception {
		serve();
		String key = send();
		shared.delete();
		List<String> log = run(new Intent(Intent.ACTION_MAIN), key, R.id.receive_button);
		assertTrue(log.toString(), log.contains("Done"));
		File received = new File(Environment.getExternalStorageDirectory(), "ParcelHopper/a.txt");
		assertEquals("shared by link\n", new String(Files.readAllBytes(received.toPath())));
	}

	@Test
	public void unknownKeyFails() throws Exception {
		serve();
		List<String> log = run(new Intent(Intent.ACTION_MAIN), "99999999", R.id.receive_button);
		assertTrue(log.toString(), log.contains("ERROR_NO_EXIST_KEY"));
	}

	@Test
	public void passiveSendIsFetchedFromTheAppsLocalServer() throws Exception {
		serve("--passive");
		send();
	}
}
