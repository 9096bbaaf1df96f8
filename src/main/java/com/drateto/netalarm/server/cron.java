package com.drateto.netalarm.server;

import com.drateto.netalarm.common.Req;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.Player;

public class cron extends Thread {
	public volatile Vector m_tasks;
	
	//--- задание расписания: время до запуска и файл
	
	public class Task {
		long time;
		String file;
	}
	
	//--- получить дельту от текущего времени до ближайшего наступления
	//--- указанного дня недели и времени, в миллисекундах.
	//--- если время на этой неделе уже прошло, прибавляется неделя.
	
	public static long getTimeDelta (Calendar curr, int day, int hour, int min) {
		long delta = 0;
		int currDayOfWeek = 0;
		
		//--- переводим текущий день недели в номер 0..6, начиная с воскресенья.
		switch (curr.get (Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY	:	currDayOfWeek = 0;
										break;
			case Calendar.MONDAY	:	currDayOfWeek = 1;
										break;
			case Calendar.TUESDAY	:	currDayOfWeek = 2;
										break;
			case Calendar.WEDNESDAY	:	currDayOfWeek = 3;
										break;
			case Calendar.THURSDAY	:	currDayOfWeek = 4;
										break;
			case Calendar.FRIDAY	:	currDayOfWeek = 5;
										break;
			case Calendar.SATURDAY	:	currDayOfWeek = 6;
										break;
		}
		
		int dayDelta;
		
		//--- дельта дней, умноженная на число минут в одном дне
		
		for (dayDelta=0; (currDayOfWeek+dayDelta)!=day && (currDayOfWeek+dayDelta-7)!=day; dayDelta++) ;
		delta += dayDelta * 24 * 60;
		
		//--- дельта минут между текущим временем и нужным (даже если отрицательная)
		
		int currHM = curr.get (Calendar.HOUR_OF_DAY) * 60
					 + curr.get (Calendar.MINUTE);
		int futureHM = hour * 60 + min;
		int minDelta = futureHM - currHM;
		delta += minDelta;
		
		//--- если нужное время уже прошло, переносим его на неделю вперед
		if (delta < 0)
			delta += 60 * 24 * 7;
		
		return delta * 60 * 1000;
	}
	
	//--- поток, проигрывающий mp3-файл
	
	public class MusicPlayThread extends Thread {
		String m_fileName;

		public MusicPlayThread (String fileName) {
			m_fileName = fileName;
			setDaemon (true);
		}

		public void run () {
			try {
				File file = new File (m_fileName);
				FileInputStream fis = new FileInputStream (file);

				Player player = new Player (fis);
				player.play ();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JavaLayerException e) {
				e.printStackTrace();
			}
		}
	}
	
	//--- возвращает true, если весь вектор tasks отсортирован.
	
	public boolean tasksSorted () {
		for (int n=0; n<m_tasks.size()-1; n++)
			if (((Task) m_tasks.get (n)).time > ((Task) m_tasks.get (n+1)).time)
				return false;
			
		return true;
	}
	
	public cron (Req.AlarmsVector list) {
		//--- установим статус демона чтобы завершить работу при окончании остальных потоков.
		setDaemon (true);
		
		//--- сконструируем все задания из списка-листа и разместим их в порядке возрастания времени до свершения события.
		refreshTaskQueue (list);
		
		start ();
	}
	
	public static int getCalendarDay (int day) {
		switch (day) {
		case 0  : return Calendar.SUNDAY;
		case 1  : return Calendar.MONDAY;
		case 2  : return Calendar.TUESDAY;
		case 3  : return Calendar.WEDNESDAY;
		case 4  : return Calendar.THURSDAY;
		case 5  : return Calendar.FRIDAY;
		default : return Calendar.SATURDAY;
		}
	} 
	
	public void run () {
		if (m_tasks.size () > 0)
			while (true) {
				//--- 1. берём ближайшее задание:
				Task task = (Task) m_tasks.get(0);
				if (task.time >= 0) {
					//--- сколько спать
					Calendar cal = Calendar.getInstance ();
					long sleepTime =  task.time - ((long) cal.get (Calendar.SECOND)*1000);
					
					//--- чекаем и выводим, сколько поспим.
					System.out.print (Messages.getString ("cron.0")); //$NON-NLS-1$
					
					long time = sleepTime;
					int days = (int) Math.floor (time/(24*60*60*1000));
					if (days > 0) System.out.print (days + " " + Messages.getString ("cron.2") + "; "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					time -= days * 24 * 60 * 60 * 1000;
					
					int hours = (int) Math.floor (time/(60*60*1000));
					if (hours > 0) System.out.print (hours + " " + Messages.getString ("cron.5") + "; "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					time -= hours * 60 * 60 * 1000;
					
					int mins = (int) Math.floor (time/(60*1000));
					if (mins > 0) System.out.print (mins + " " + Messages.getString ("cron.8") + "; "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					time -= mins * 60 * 1000;
					
					int secs = (int) Math.floor (time/(1000));
					if (secs > 0) System.out.print (secs + " " + Messages.getString ("cron.11") + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					
					System.out.print ("\n");
					
					try {
						if (sleepTime > 0)
							sleep (sleepTime);
						
					} catch (InterruptedException e) {
						return;
					}
					
					System.out.print (Messages.getString ("cron.14") + " " + alarmd.DIR_MUSIC + task.file + "\n");
					
					MusicPlayThread thread = new MusicPlayThread (alarmd.DIR_MUSIC + task.file);
					thread.start ();
				}
				
				m_tasks.remove (0);
				
				//--- задание повторится через неделю: считаем его дельту от последнего в очереди
				task.time = 7 * 24 * 60 * 60 * 1000;
				
				for (int n=0; n<m_tasks.size(); n++)
					task.time -= ((Task) m_tasks.get (n)).time;
				
				m_tasks.add (task);
			}
	}
	
	public void terminate () {
		this.interrupt ();
	}
	
	private void refreshTaskQueue (Req.AlarmsVector list) {
		//--- очередь заданий со временем
		m_tasks = new Vector ();
		
		//--- текущее время, оно одно для всех задач. универсальное.
		Calendar currDate = Calendar.getInstance (TimeZone.getDefault());
		
		while (list.size() > 0) {
			Req.Alarm alarm = list.get (0);
			list.remove (0);
			
			//--- для каждого выбранного дня недели создаём задание
			if (alarm.enabled) {
				for (int n=0; n<7; n++)
					if (alarm.day[n]) {
						long time = getTimeDelta (currDate,
												  n,
												  alarm.hours,
												  alarm.minutes);
												  
						Task task = new Task ();
						task.file = alarm.real_file;
						task.time = time;
						
						m_tasks.add (task);
				}
			}
		}
		
		//--- задания в очереди идут в случайном порядке,
		//--- упорядочиваем их так, чтобы первым шло задание
		//--- с самым коротким временем. сортировка пузырьком.
		
		while (!tasksSorted())
			for (int n=0; n<m_tasks.size()-1; n++)
				if (((Task) m_tasks.get(n)).time 
					> ((Task) m_tasks.get(n+1)).time) 
					{
						Object task = m_tasks.get(n);
						m_tasks.set(n, m_tasks.get(n+1));
						m_tasks.set(n+1, task);
					}
		
		//--- преобразуем абсолютные времена в дельты: время каждого задания
		//--- отсчитывается от момента запуска предыдущего.
		
		for (int n = 0; n<m_tasks.size(); n++)
			for (int m = 0; m < n; m++)
				((Task) m_tasks.get(n)).time -= ((Task) m_tasks.get(m)).time;
	}
}
