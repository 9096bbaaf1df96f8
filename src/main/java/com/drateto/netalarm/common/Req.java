package com.drateto.netalarm.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

//--- сообщения между клиентом и сервером (читаются и пишутся через Object*Stream)

public class Req {
	
	//--- запрос: 1 список, 2 записать будильник, 3 удалить будильник, 5 прочитать настройки, 6 записать настройки
	
	public static class Request implements Serializable {
		public int req;
		public boolean local;
		public String pass;
	}
	
	//--- заголовок ответа: 0 нет ошибки, 1 локальный запрос к нелокальному серверу, 2 неверный пароль
	
	public static class ResponseHeader implements Serializable {
		public int error = 0;
	}
	
	//--- ответ на изменение: status = 0 только при успехе
	
	public static class Response implements Serializable {
		public String msg;
		public int status = 1;
	}
	
	public static class Prefs implements Serializable {
		public String pass;
	}
	
	//--- список будильников и время сервера в миллисекундах
	
	public static class AlarmsVector extends Vector<Alarm> {
		public long serverTime;
	}
	
	public static class Alarm implements Serializable {
		public boolean enabled;
		public int id = -1;
		public String file;
		public String real_file;
		
		//--- дни недели: 0 - воскресенье, ..., 6 - суббота
		public boolean[] day = new boolean[7];
		public int hours;
		public int minutes;
		
		public String artist;
		public String album;
		public String title;
		
		//--- дни недели в виде строки из '0' и '1', начиная с воскресенья
		
		public String getDays () {
			StringBuilder days = new StringBuilder ();
			for (int n=0; n<7; n++)
				days.append (day[n] ? '1' : '0');
			
			return days.toString ();
		}
		
		public void setDays (String days) {
			for (int n=0; n<7; n++)
				day[n] = n < days.length () && days.charAt (n) == '1';
		}
		
		//--- будильник без единого дня клиент присылает на удаление
		
		public boolean forDelete () {
			return getDays ().indexOf ('1') == -1;
		}
	}
	
	//--- звуковой файл будильника, кусками
	
	public static class Sound implements Serializable {
		public Vector<byte[]> data = new Vector<byte[]> ();
		
		//--- пишем звук в новый файл в папке dir и возвращаем его имя внутри dir
		
		public String saveToDir (File dir, String name) throws IOException {
			if (!dir.exists () && !dir.mkdirs ())
				throw new IOException (dir.getPath ());
			
			//--- чужой файл не затираем: подбираем свободное имя
			String base = new File (name).getName ();
			File file = new File (dir, base);
			for (int n=1; !file.createNewFile (); n++)
				file = new File (dir, n + "_" + base);
			
			FileOutputStream fos = new FileOutputStream (file);
			try {
				for (byte[] chunk : data)
					fos.write (chunk);
			} finally {
				fos.close ();
			}
			
			return file.getName ();
		}
	}
}
