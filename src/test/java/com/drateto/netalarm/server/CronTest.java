/*
 * Tests the scheduler in two ways. The first test checks the arithmetic for the delay until an
 * alarm's next weekday and time. The second runs an alarm set for the current minute, which plays
 * its mp3 through the available Java Sound line, and reads System.out to check both the
 * scheduler's messages and the line's closing report.
 */
package com.drateto.netalarm.server;

import static org.junit.Assert.*;

import com.drateto.netalarm.common.Req;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CronTest {
	
	static final long MINUTE = 60 * 1000, DAY = 24 * 60 * MINUTE;
	
	@Test
	public void timeDeltaGoesToTheNextDayAndTime () {
		//--- wednesday, 10:30
		Calendar wed = new GregorianCalendar (2026, Calendar.DECEMBER, 23, 10, 30);
		// With the weekday counted from Sunday as 0, Wednesday 10:30 is day 3. An alarm at 11:00
		// the same day is 30 minutes ahead, and the same minute gives 0 rather than a week.
		assertEquals (30 * MINUTE, cron.getTimeDelta (wed, 3, 11, 0));
		assertEquals (0, cron.getTimeDelta (wed, 3, 10, 30));
		// A time already past today rolls over to next week: 7 days minus 30 minutes. Friday 9:30
		// is 2 days minus an hour ahead, and Sunday 10:30 is 4 days ahead.
		assertEquals (7 * DAY - 30 * MINUTE, cron.getTimeDelta (wed, 3, 10, 0));
		assertEquals (2 * DAY - 60 * MINUTE, cron.getTimeDelta (wed, 5, 9, 30));
		assertEquals (4 * DAY, cron.getTimeDelta (wed, 0, 10, 30));
	}
	
	@Test
	public void alarmOfThisMinutePlaysItsSoundAndWaitsAWeek () throws Exception {
		new File (alarmd.DIR_MUSIC).mkdirs ();
		Files.write (new File (alarmd.DIR_MUSIC, "now.mp3").toPath (), AlarmdTest.mp3 ("A", "B", "C"));
		
		Calendar now = Calendar.getInstance ();
		// Late in a minute the test waits 6 seconds first, so the hour and minute copied from now
		// are still current when the scheduler starts.
		if (now.get (Calendar.SECOND) > 55) {
			Thread.sleep (6000);
			now = Calendar.getInstance ();
		}
		Req.Alarm alarm = AlarmdTest.alarm (0, "", "now.mp3");
		alarm.real_file = "now.mp3";
		// DAY_OF_WEEK counts Sunday as 1, so subtracting Calendar.SUNDAY gives the 0-based index
		// that Req.Alarm.day uses.
		alarm.day[now.get (Calendar.DAY_OF_WEEK) - Calendar.SUNDAY] = true;
		alarm.hours = now.get (Calendar.HOUR_OF_DAY);
		alarm.minutes = now.get (Calendar.MINUTE);
		Req.AlarmsVector list = new Req.AlarmsVector ();
		list.add (alarm);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		PrintStream stdout = System.out;
		System.setOut (new PrintStream (out, true));
		try {
			cron c = new cron (list);
			// Polls for up to 100 × 100 ms = 10 s for the close report. 46080 bytes = 10 frames ×
			// 1152 samples × 2 channels × 2 bytes.
			for (int n=0; n<100 && !out.toString ().contains ("line closed: 46080 bytes"); n++)
				Thread.sleep (100);
			c.terminate ();
		} finally {
			System.setOut (stdout);
		}
		
		String printed = out.toString ();
		// Echoes the captured output to the real console, so it can still be seen when an
		// assertion below fails.
		stdout.print (printed);
		assertTrue (printed.contains (Messages.getString ("cron.14") + " " + alarmd.DIR_MUSIC + "now.mp3"));
		//--- ten frames of 1152 stereo samples, 16 bit
		assertTrue (printed.contains ("line closed: 46080 bytes, 11520 frames"));
		// The expected text carries 6 and then 23, so the next ring is reported as just under a
		// week away.
		assertTrue (printed.contains (Messages.getString ("cron.0") + "6 " + Messages.getString ("cron.2") + "; 23 "));
	}
}
