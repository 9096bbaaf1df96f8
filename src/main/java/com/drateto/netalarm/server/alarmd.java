package com.drateto.netalarm.server;

import com.drateto.netalarm.common.Req;
import com.drateto.netalarm.common.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.farng.mp3.MP3File;
import org.farng.mp3.TagException;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class alarmd extends Thread {

	public cron m_cron = null;
	public ServerSocket m_servSocket;
	public static int m_port = 30555;
	
	public AtomicInteger m_connNumber = new AtomicInteger ();
	public boolean m_localVersion = false;
	public static final String CONFIG_XML = "../../etc/netalarm/alarmd.xml";
	public static final String DIR_MUSIC = "../../var/lib/netalarm/";
	
	//--- классы, которые допускаются при чтении запросов клиента
	private static final ObjectInputFilter REQUEST_FILTER =
		ObjectInputFilter.Config.createFilter ("com.drateto.netalarm.common.**;java.lang.*;java.util.*;!*"); //$NON-NLS-1$
	
	public class ServThread extends Thread {
		public Socket m_socket;
		
		public ServThread (Socket socket) {
			m_connNumber.incrementAndGet ();
			m_socket = socket;
			setDaemon(true);
			setPriority(MIN_PRIORITY + ((MAX_PRIORITY-MIN_PRIORITY)/2));
			start ();
		}
		
		public void run () {
			try (Socket socket = m_socket) {
				ObjectInputStream ois = new ObjectInputStream (m_socket.getInputStream());
				ois.setObjectInputFilter (REQUEST_FILTER);
				Req.Request req = (Req.Request) ois.readObject ();
				
				Req.ResponseHeader header = new Req.ResponseHeader();
				Object resp = null;
				
				// check: локальный запрос допустим только для локальной версии сервера
				if (req.local && !m_localVersion)
					header.error = 1;
					
				//--- проверка пароля
				if (!req.local && !loginCorrect (req.pass))
					header.error = 2;
				
				if (header.error == 0)
					switch (req.req) {
						case 1	:	resp = getList ();
									break;
												
						case 2	:	resp = setAlarm (ois);
									break;
												
						case 3	:	resp = removeAlarm (ois);
									break;
												
						case 5	:	resp = getPrefs (ois);
									break;
												
						case 6	:	resp = setPrefs (ois);
									break;
					}
				
				ObjectOutputStream oos = new ObjectOutputStream (m_socket.getOutputStream());
				oos.writeObject (header);
				if (resp != null)
					oos.writeObject (resp);
				
			} catch (IOException e) {
				// уведомление об ошибке
				e.printStackTrace();
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			m_connNumber.decrementAndGet ();
		}
	}
	
	//--- записываем настройки в конфиг
	public synchronized Req.Response setPrefs (ObjectInputStream ois) {
		Req.Response result = new Req.Response () ;
		
		//--- 1. читаем настройки:
		Req.Prefs prefs = null;
		Document xmlDoc = null;
		
		try {
			prefs = (Req.Prefs) ois.readObject ();
		} catch (Exception e) {
			e.printStackTrace();
			result.msg = Messages.getString ("alarmd.18"); //$NON-NLS-1$
			return result;
		}
		
		//--- 2. читаем конфиг
		try {
			xmlDoc = getConfig ();
		} catch (Exception e) {
			e.printStackTrace();
			result.msg = Messages.getString ("alarmd.19"); //$NON-NLS-1$
			return result;
		}
		
		Element elRoot = xmlDoc.getDocumentElement();
		
		//--- 3. применяем настройки в XML дереве
		elRoot.setAttribute (ATTR_PASS, prefs.pass);
		
		//--- 4. пишем на диск
		try {
			saveConfig (xmlDoc);
		} catch (Exception e) {
			e.printStackTrace();
			result.msg = Messages.getString ("alarmd.20"); //$NON-NLS-1$
			return result;
		}
		
		result.status = 0;
		return result;
	}
	
	//--- проверяем пароль пользователя
	public synchronized boolean loginCorrect (String pass) {
		Document xmlConfig = getConfig();
		Element elRoot = xmlConfig.getDocumentElement();
		String correctPass = elRoot.getAttribute (ATTR_PASS);
		
		return correctPass.equals (pass);
	}
	
	//--- XML const:
	
	//--- tags
	public static final String TAG_CONFIG = "config"; //$NON-NLS-1$
	
	//--- attribs
	public static final String ATTR_LOCAL_VERSION = "local"; //$NON-NLS-1$
	public static final String VAL_TRUE = "true"; //$NON-NLS-1$
	
	public static final String ATTR_PASS = "pass"; //$NON-NLS-1$
	public static final String DEFAULT_PASS = "admin"; //$NON-NLS-1$
	
	//--- аттрибуты, используемые в Req.Alarm
	public static final String TAG_ALARM = "alarm"; //$NON-NLS-1$
	public static final String ATTR_ID = "id"; //$NON-NLS-1$
	public static final String ATTR_ENABLED = "enabled"; //$NON-NLS-1$
	public static final String ATTR_FILE	= "file"; //$NON-NLS-1$
	public static final String ATTR_REAL_FILE	= "real_file"; //$NON-NLS-1$
	public static final String ATTR_DAY = "day"; //$NON-NLS-1$
	public static final String ATTR_HOUR	= "hour"; //$NON-NLS-1$
	public static final String ATTR_MIN = "min"; //$NON-NLS-1$
	public static final String ATTR_ARTIST = "artist"; //$NON-NLS-1$
	public static final String ATTR_ALBUM = "album"; //$NON-NLS-1$
	public static final String ATTR_TRACK = "track"; //$NON-NLS-1$
	
	//--- читаем комфиг и возвращаем его DOM дерево
	
	public Document m_xmlConf = null;
	
	public Document getConfig () {
		if (m_xmlConf == null) {
			File fconf = new File (CONFIG_XML);
			try (FileInputStream fis = new FileInputStream (fconf)) {
				m_xmlConf = XmlUtils.parseXmlDocument (fis);
				
			} catch (Exception e) {
				//--- конфиг есть, но не читается: пароль по умолчанию не подставляем
				if (fconf.exists ())
					throw new IllegalStateException (e);
				
				m_xmlConf = XmlUtils.newXmlDocument();
				Element elRoot = m_xmlConf.createElement (TAG_CONFIG);
				elRoot.setAttribute (ATTR_PASS, DEFAULT_PASS);
				m_xmlConf.appendChild (elRoot);
			}
		}
		
		return m_xmlConf;
	}
	
	//--- записываем DOM дерево xmlConf в файл
	
	public void saveConfig (Document xmlConf) throws IOException { 
		m_xmlConf = xmlConf;
		File fconf = new File (CONFIG_XML);
		File parentDir = fconf.getParentFile ().getAbsoluteFile ();
		
		//--- если нельзя сделать указанную папку, то падаем
		if (!parentDir.exists () && !parentDir.mkdirs ())
			throw new IOException ();
		
		XmlUtils.sendXml (xmlConf, fconf);
	}
	
	//--- вернем список будильников, указанный в файле
	
	public synchronized Req.AlarmsVector getList () {
		Req.AlarmsVector result = new Req.AlarmsVector ();
		
		//--- устанавливаем время сервера
		result.serverTime = Calendar.getInstance().getTimeInMillis();
		
		try {
			Document xmlDoc = getConfig ();
			Element elRoot = xmlDoc.getDocumentElement();
			
			NodeList nlAlarms = elRoot.getElementsByTagName (TAG_ALARM);
			for (int n=0; n<nlAlarms.getLength(); n++) {
				Element elAlarm = (Element) nlAlarms.item (n);
				Req.Alarm alarm = new Req.Alarm ();
				
				alarm.enabled = elAlarm.getAttribute (ATTR_ENABLED)
					.equalsIgnoreCase (Boolean.toString (true));
					
				alarm.id = Integer.parseInt (elAlarm.getAttribute (ATTR_ID));
				alarm.file = elAlarm.getAttribute (ATTR_FILE);
				alarm.real_file = elAlarm.getAttribute (ATTR_REAL_FILE);
				alarm.setDays (elAlarm.getAttribute (ATTR_DAY));
				alarm.hours = Integer.parseInt (elAlarm.getAttribute (ATTR_HOUR));
				alarm.minutes = Integer.parseInt (elAlarm.getAttribute (ATTR_MIN));
				alarm.artist = elAlarm.getAttribute (ATTR_ARTIST);
				alarm.album = elAlarm.getAttribute (ATTR_ALBUM);
				alarm.title = elAlarm.getAttribute (ATTR_TRACK);
				
				result.add (alarm);
			}
			
			return result;
					
		} catch (NumberFormatException e) {
			// уведомить об ошибке
			e.printStackTrace ();
		}
		
		return result;
	}
	
	public synchronized Req.Prefs getPrefs (ObjectInputStream ois) {
		Req.Prefs prefs = new Req.Prefs ();
		prefs.pass = getConfig ().getDocumentElement ().getAttribute (ATTR_PASS);
		
		return prefs;
	}
	
	public synchronized Req.Response removeAlarm (ObjectInputStream ois) { 
		Req.Response result = new Req.Response ();
		
		//--- чтение запроса с ID.
		Integer i_id = null;
		try {
			i_id = (Integer) ois.readObject ();
			
		} catch (Exception e) {
			e.printStackTrace ();
			result.msg = Messages.getString ("alarmd.18"); //$NON-NLS-1$
			return result;
		}
		
		//--- удаляем будильник
		int id = i_id;
		
		if (!removeAlarm (id, result))
			return result;
			
		refreshCron ();
		
		result.status = 0;
		return result;
	}
	
	//--- удаляем нужный будильник
	
	public boolean removeAlarm (int id, Req.Response result) {
		//--- грузим XML и отыскиваем id
		Document xmlDoc = null;
		try {
			xmlDoc = getConfig ();
			
		} catch (Exception e) {
			e.printStackTrace ();
			result.msg = Messages.getString ("alarmd.19"); //$NON-NLS-1$
			return false;
		}
		
		Element elRoot = xmlDoc.getDocumentElement();
		Element elAlarm = getAlarm (elRoot, id);
		if (elAlarm == null) {
			result.msg = Messages.getString ("alarmd.27"); //$NON-NLS-1$
			return false;
		}
		
		//--- удалям файл
		String path = elAlarm.getAttribute (ATTR_REAL_FILE);
		File file = new File (DIR_MUSIC, path);
		
		if (file.exists ())
			if (!file.delete()) {
			result.msg = Messages.getString ("alarmd.23"); //$NON-NLS-1$
			return false;
		}
		
		elRoot.removeChild (elAlarm);
		
		//--- пишем файл
		try {
			saveConfig (xmlDoc);
			
		} catch (Exception e) {
			e.printStackTrace();
			result.msg = Messages.getString ("alarmd.20"); //$NON-NLS-1$
			return false;
		}
		
		return true;
	}
	
	//--- возвращаем элемент, id которого = id
	
	public Element getAlarm (Element elRoot, int id) {
		NodeList nlAlarms = elRoot.getElementsByTagName (TAG_ALARM);
		Element elAlarm = null;
		
		for (int n=0; n<nlAlarms.getLength(); n++)
			if (((Element) nlAlarms.item (n)).getAttribute (ATTR_ID).equals (String.valueOf (id)))
				elAlarm = (Element) nlAlarms.item (n);
				
		return elAlarm;
	}
	
	//--- извлекаем из mp3-файла теги ID3 и рассовываем их в соответствующие
	//--- поля у Alarm. возвращаем успешность получения тегов.
	
	public boolean getID3Tags (Req.Alarm alarm) {
		boolean result = false;
		
		try {
			MP3File mp3 = new MP3File (new File (DIR_MUSIC, alarm.real_file), false);
			
			AbstractID3v2 id3v2 = mp3.getID3v2Tag ();
			AbstractID3v1 id3v1 = mp3.getID3v1Tag ();
			
			if (id3v2 != null) {
				alarm.artist = id3v2.getLeadArtist().trim();
				alarm.album = id3v2.getAlbumTitle().trim();
				alarm.title = id3v2.getSongTitle().trim();
				result = true;
				
			} else if (id3v1 != null) {
				alarm.artist = id3v1.getLeadArtist().trim();
				alarm.album = id3v1.getAlbumTitle().trim();
				alarm.title = id3v1.getSongTitle().trim();
				result = true;
			}
			
		} catch (IOException e) {
			// сообщить об ошибке
			e.printStackTrace();
		} catch (TagException e) {
			// сообщить об ошибке
			e.printStackTrace();
		}
		
		return result;
	}
	
	//--- изготавливает сообщение для клиента по результатам чтения нового будильника
	
	public synchronized Req.Response setAlarm (ObjectInputStream ois) {
		Req.Response result = new Req.Response();
		
		//--- сначала читаем данные о будильнике и, если указан файл, прилагающийся к нему звук
		Req.Alarm alarm = null;
		String soundPath = null;
		boolean setTags = false;
		
		try {
			//--- читаем сам будильник
			alarm = (Req.Alarm) ois.readObject ();
			
			//--- если указан файл, следом идут его данные
			if (alarm.file != null) {
				Req.Sound sound = (Req.Sound) ois.readObject ();
				
				//--- новый будильник с пустым файлом не создаём
				if (alarm.id == -1 && sound.data.size() == 0)
					return result;
				
				//--- все ок - записываем файл
				soundPath = sound.saveToDir (new File (DIR_MUSIC), alarm.file);
				alarm.real_file = soundPath;
				
				//--- читаем ID3 тэги...
				setTags = getID3Tags (alarm);
			}
			
		} catch (Exception e) {
			e.printStackTrace ();
			result.msg = Messages.getString ("alarmd.18"); //$NON-NLS-1$
			return result;
		}
		
		//--- загружаем "файл конфигов", в которых записаны будильники
		Document xmlDoc = null;
		try {
			xmlDoc = getConfig ();
			
		} catch (Exception e) {
			e.printStackTrace ();
			result.msg = Messages.getString ("alarmd.19"); //$NON-NLS-1$
			return result;
		}
		
		Element elRoot = xmlDoc.getDocumentElement();
		
		if (alarm.id == -1) {
			
			 int newID = 0;
			 
			 while (alarmExists (newID, elRoot))
				 newID++;
			 
			 Element elAlarm = xmlDoc.createElement (TAG_ALARM);
			 elAlarm.setAttribute (ATTR_ID, String.valueOf (newID));
			 
			 elAlarm.setAttribute (ATTR_ENABLED, Boolean.toString (alarm.enabled));
			 elAlarm.setAttribute (ATTR_DAY, alarm.getDays());
			 elAlarm.setAttribute (ATTR_HOUR, String.valueOf (alarm.hours));
			 elAlarm.setAttribute (ATTR_MIN, String.valueOf (alarm.minutes));
			 elAlarm.setAttribute (ATTR_FILE, alarm.file);
			 elAlarm.setAttribute (ATTR_REAL_FILE, soundPath);
			 
			 elAlarm.setAttribute (ATTR_ARTIST, alarm.artist);
			 elAlarm.setAttribute (ATTR_ALBUM, alarm.album);
			 elAlarm.setAttribute (ATTR_TRACK, alarm.title);
			 
			 elRoot.appendChild (elAlarm);
			
		} else {
			
			//--- случай, когда должны удалиться данные
			if (alarm.forDelete()) {
				if (!removeAlarm (alarm.id, result))
					return result;
				
			} else {
				//--- получаем указатель на элемент alarm, который мы модифицируем
				Element elAlarm = getAlarm (elRoot, alarm.id);
				if (elAlarm == null) {
					// сообщить об ошибке
					result.msg = Messages.getString ("alarmd.27"); //$NON-NLS-1$
					return result;
				}
				
				elAlarm.setAttribute (ATTR_ENABLED, Boolean.toString (alarm.enabled));
				elAlarm.setAttribute (ATTR_DAY, alarm.getDays ());
				elAlarm.setAttribute (ATTR_HOUR, String.valueOf (alarm.hours));
				elAlarm.setAttribute (ATTR_MIN, String.valueOf (alarm.minutes));
				
				if (soundPath != null) {
					String oldRealPath = elAlarm.getAttribute (ATTR_REAL_FILE);
					File f = new File (DIR_MUSIC, oldRealPath);
					f.delete ();

					elAlarm.setAttribute (ATTR_FILE, alarm.file);
					elAlarm.setAttribute (ATTR_REAL_FILE, soundPath);
					
					//--- если теги прочитались, то записываем их в новые позиции
					if (setTags) {
						elAlarm.setAttribute (ATTR_ARTIST, alarm.artist);
						elAlarm.setAttribute (ATTR_ALBUM, alarm.album);
						elAlarm.setAttribute (ATTR_TRACK, alarm.title);
					}
				}
			}
		}
		
		//--- пишем новый "конфиг" на диск.
		try {
			saveConfig (xmlDoc);
			
		} catch (Exception e) {
			e.printStackTrace ();
			result.msg = Messages.getString ("alarmd.20"); //$NON-NLS-1$
			return result;
		}
		
		refreshCron ();
		
		//--- записываем в сообщение: всеее прошло успешно :)
		result.status = 0;
		return result;
	}
	
	//--- выясняет, существует ли уже будильник с нужным ID
	//--- elConfRoot - корень "файла настроек"
	
	public boolean alarmExists (int id, Element elConfRoot) {
		NodeList nl = elConfRoot.getElementsByTagName (TAG_ALARM);
		
		for (int n=0; n<nl.getLength(); n++) {
			Element elAlarm = (Element) nl.item (n);
			if (elAlarm.getAttribute (ATTR_ID).equals (String.valueOf(id)))
				return true;
		}
		
		return false;
	}
	
	public alarmd () {
		Document xmlDoc = getConfig ();
		Element elRoot = xmlDoc.getDocumentElement();
		
		//--- "локальная версия" включается на основании того, указан ли
		//--- аттрибут "local" в корне конфигурационного xml-я..
		m_localVersion = 
			elRoot.getAttribute (ATTR_LOCAL_VERSION).equals(VAL_TRUE);
			
		//--- запускаем cron по списку будильников из конфига
		refreshCron ();
	}
	
	public void refreshCron () {
		if (m_cron != null)
			m_cron.terminate();
			
		m_cron = new cron (getList ());
	}
	
	public void run () {
		
		//--- ждем, когда подключится клиент, и создаем демона-воркера для каждого коннекта
		try {
			if (m_localVersion)
				m_servSocket = new ServerSocket (m_port, 50, InetAddress.getByName ("localhost")); //$NON-NLS-1$
			else
				m_servSocket = new ServerSocket (m_port);
		} catch (IOException e) {
			// сообщаем об ошибке и выходим
			System.out.print (Messages.getString ("alarmd.30") + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			System.exit (1);
		}

		while (true) {	
			try {
				Socket socket = m_servSocket.accept ();
				while (m_connNumber.get () > 1) ;
				new ServThread (socket);
				
			} catch (IOException e) {
				// сообщаем об ошибке
				System.out.print (Messages.getString ("alarmd.32") + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	public static void main (String[] args) {
		alarmd serv = new alarmd();
		serv.start();
	}
}
