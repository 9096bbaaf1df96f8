package com.drateto.netalarm.server;

import static org.junit.Assert.*;

import com.drateto.netalarm.common.Req;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

//--- the server as main starts it, in target/root/usr/sbin, asked over a socket on localhost

public class AlarmdTest {
	
	static alarmd m_serv;
	
	//--- a fresh root: alarmd.xml with the given content (none if null), no sounds; a free port
	
	static void freshRoot (String xml) throws Exception {
		File conf = new File (alarmd.CONFIG_XML);
		conf.getParentFile ().mkdirs ();
		conf.delete ();
		if (xml != null)
			Files.write (conf.toPath (), xml.getBytes (StandardCharsets.UTF_8));
		
		File music = new File (alarmd.DIR_MUSIC);
		File[] old = music.listFiles ();
		if (old != null)
			for (File f : old)
				f.delete ();
		
		ServerSocket free = new ServerSocket (0);
		alarmd.m_port = free.getLocalPort ();
		free.close ();
	}
	
	//--- sends a request (local when pass is null) and its payload; returns the response,
	//--- or the header when it tells an error
	
	static Object ask (int req, String pass, Object... payload) throws Exception {
		Req.Request request = new Req.Request ();
		request.req = req;
		request.local = pass == null;
		request.pass = pass;
		
		try (Socket socket = new Socket ("localhost", alarmd.m_port)) {
			socket.setSoTimeout (20000);
			ObjectOutputStream oos = new ObjectOutputStream (socket.getOutputStream ());
			oos.writeObject (request);
			for (Object o : payload)
				oos.writeObject (o);
			oos.flush ();
			
			ObjectInputStream ois = new ObjectInputStream (socket.getInputStream ());
			Req.ResponseHeader header = (Req.ResponseHeader) ois.readObject ();
			return header.error == 0 ? ois.readObject () : header;
		}
	}
	
	//--- the server binds its port in its own thread: asks for the list until it answers
	
	static Object firstList (String pass) throws Exception {
		for (int n=0; n<50; n++)
			try {
				return ask (1, pass);
			} catch (java.net.ConnectException e) {
				Thread.sleep (100);
			}
		return ask (1, pass);
	}
	
	//--- a small mp3: an ID3v2.3 tag, then silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz)
	
	static byte[] mp3 (String artist, String album, String title) throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream ();
		String[][] tags = { { "TPE1", artist }, { "TALB", album }, { "TIT2", title } };
		for (String[] tag : tags) {
			byte[] text = tag[1].getBytes (StandardCharsets.ISO_8859_1);
			frames.write (tag[0].getBytes (StandardCharsets.ISO_8859_1));
			frames.write (new byte[] { 0, 0, 0, (byte) (text.length + 1), 0, 0, 0 });
			frames.write (text);
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		out.write (new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.size () });
		frames.writeTo (out);
		for (int n=0; n<10; n++) {
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90;
			out.write (frame);
		}
		return out.toByteArray ();
	}
	
	static Req.Alarm alarm (int id, String days, String file) {
		Req.Alarm alarm = new Req.Alarm ();
		alarm.id = id;
		alarm.enabled = true;
		alarm.setDays (days);
		alarm.hours = 7;
		alarm.minutes = 30;
		alarm.file = file;
		return alarm;
	}
	
	static Req.Sound sound (byte[] bytes) {
		Req.Sound sound = new Req.Sound ();
		sound.data.add (bytes);
		return sound;
	}
	
	@BeforeClass
	public static void startServer () throws Exception {
		freshRoot ("<config pass=\"admin\" local=\"true\"/>");
		m_serv = new alarmd ();
		m_serv.start ();
		firstList (null);
	}
	
	@Test
	public void listAnswersWithServerTime () throws Exception {
		Req.AlarmsVector list = (Req.AlarmsVector) ask (1, null);
		assertTrue (Math.abs (System.currentTimeMillis () - list.serverTime) < 60000);
	}
	
	@Test
	public void alarmIsAddedModifiedAndDeleted () throws Exception {
		int before = ((Req.AlarmsVector) ask (1, null)).size ();
		
		//--- an empty upload makes no new alarm
		assertEquals (1, ((Req.Response) ask (2, null, alarm (-1, "0100000", "a.mp3"), new Req.Sound ())).status);
		
		//--- two uploads of the same name keep both sounds
		assertEquals (0, ((Req.Response) ask (2, null, alarm (-1, "0100000", "/home/u/wake.mp3"),
			sound (mp3 ("The Artist", "An Album", "A Title")))).status);
		assertEquals (0, ((Req.Response) ask (2, null, alarm (-1, "0000001", "wake.mp3"),
			sound (mp3 ("B", "B", "B")))).status);
		
		Req.AlarmsVector list = (Req.AlarmsVector) ask (1, null);
		assertEquals (before + 2, list.size ());
		Req.Alarm first = list.get (before), second = list.get (before + 1);
		assertEquals ("The Artist", first.artist);
		assertEquals ("An Album", first.album);
		assertEquals ("A Title", first.title);
		assertEquals ("0100000", first.getDays ());
		assertTrue (first.day[1]);
		File firstFile = new File (alarmd.DIR_MUSIC, first.real_file);
		File secondFile = new File (alarmd.DIR_MUSIC, second.real_file);
		assertNotEquals (firstFile, secondFile);
		assertArrayEquals (mp3 ("The Artist", "An Album", "A Title"), Files.readAllBytes (firstFile.toPath ()));
		
		//--- modify: time and days change, the sound stays
		Req.Alarm changed = alarm (first.id, "1000001", null);
		changed.hours = 21;
		assertEquals (0, ((Req.Response) ask (2, null, changed)).status);
		first = ((Req.AlarmsVector) ask (1, null)).get (before);
		assertEquals (21, first.hours);
		assertEquals ("1000001", first.getDays ());
		assertEquals ("The Artist", first.artist);
		
		//--- an unknown id answers its message
		Req.Response unknown = (Req.Response) ask (2, null, alarm (99, "1000000", null));
		assertEquals (1, unknown.status);
		assertEquals (Messages.getString ("alarmd.27"), unknown.msg);
		assertFalse (unknown.msg.startsWith ("!"));
		unknown = (Req.Response) ask (3, null, Integer.valueOf (99));
		assertEquals (1, unknown.status);
		assertEquals (Messages.getString ("alarmd.27"), unknown.msg);
		
		//--- delete by request 3 and by an alarm without days through request 2
		assertEquals (0, ((Req.Response) ask (3, null, Integer.valueOf (first.id))).status);
		assertFalse (firstFile.exists ());
		assertEquals (0, ((Req.Response) ask (2, null, alarm (second.id, "0000000", null))).status);
		assertFalse (secondFile.exists ());
		assertEquals (before, ((Req.AlarmsVector) ask (1, null)).size ());
	}
	
	@Test
	public void passwordIsReadChangedAndNeeded () throws Exception {
		assertEquals ("admin", ((Req.Prefs) ask (5, "admin")).pass);
		assertEquals (2, ((Req.ResponseHeader) ask (1, "wrong")).error);
		
		Req.Prefs prefs = new Req.Prefs ();
		prefs.pass = "secret";
		assertEquals (0, ((Req.Response) ask (6, "admin", prefs)).status);
		assertEquals (2, ((Req.ResponseHeader) ask (5, "admin")).error);
		assertEquals ("secret", ((Req.Prefs) ask (5, "secret")).pass);
		
		//--- a local request needs a local server
		m_serv.m_localVersion = false;
		try {
			assertEquals (1, ((Req.ResponseHeader) ask (1, null)).error);
		} finally {
			m_serv.m_localVersion = true;
		}
		
		//--- saved in alarmd.xml: a new server reads the password and an alarm back
		assertEquals (0, ((Req.Response) ask (2, null, alarm (-1, "0010000", "keep.mp3"),
			sound (mp3 ("C", "C", "C")))).status);
		alarmd again = new alarmd ();
		assertTrue (again.loginCorrect ("secret"));
		assertTrue (again.m_localVersion);
		assertEquals ("keep.mp3", again.getList ().get (0).file);
		
		//--- an unreadable alarmd.xml stops a start instead of letting the default password in
		Files.write (new File (alarmd.CONFIG_XML).toPath (), "<config pass=".getBytes (StandardCharsets.UTF_8));
		try {
			assertThrows (IllegalStateException.class, () -> new alarmd ());
		} finally {
			m_serv.saveConfig (m_serv.getConfig ());
		}
	}
	
	//--- two clients that send nothing yet hold the limit; once they go, a third is answered
	
	@Test
	public void requestWaitingForTheLimitIsAnswered () throws Exception {
		Socket one = new Socket ("localhost", alarmd.m_port), two = new Socket ("localhost", alarmd.m_port);
		new Thread (() -> {
			try {
				Thread.sleep (3000);
				one.close ();
				two.close ();
			} catch (Exception e) {
			}
		}).start ();
		assertNotNull ((Req.AlarmsVector) ask (1, null));
	}
}
