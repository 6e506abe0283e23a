package tools.taxi.indigo;

import java.util.Locale;

 /**
 * Пакет протокола
 * 
 */
public class Packet {
 private boolean numeric = false;
 /**
  * lines[0] is the header, split on '|' into fields, and lines[1..lineCount] are the body lines.
  */
 private String[] lines;
 private int lineCount = 0;
 private String[] fields;
 private long sequence = 0;
 private long crc = 0;
 
 //--------------------------------------------------------------------------------------------
 /**
  * Создать сообщение Yourorders
  * 
  * @param marker
  * @param crc
  */
 
 public static PendingCommand createYourOrdersMessage(String terminalid, String status,
		String marker, String crc, int sequence) {

	return new PendingCommand("A_YOUR_ORDERS",
			AppUtils.currentStamp(), terminalid, marker, status,
			"hashOfMyOrders:" + crc,sequence);
 }

 //--------------------------------------------------------------------------------------------
 /**
  * Создать простое сообщение
  * 
  * @param marker
  */
 
 public static PendingCommand createSimpleMessage(String terminalid, String marker, int sequence) 
 {
	return new PendingCommand("A_SIMPLE_MSG",
			AppUtils.currentStamp(), terminalid, marker, "OK", "", sequence);
 }
 
 
 //--------------------------------------------------------------------------------------------
 /**
  * Создать простое HTML сообщение
  * 
  * @param marker
  */
 
 public static PendingCommand createSimpleHtmlMessage(String terminalid, String marker,int sequence) 
 {
	return new PendingCommand("A_SIMPLE_HTML",
			AppUtils.currentStamp(), terminalid, marker, "OK", "",sequence);
 }
 
 //--------------------------------------------------------------------------------------------
 /**
  * Создать простое сообщение A_REFRESH_FP
  * 
  * @param marker
  */
 
 public static PendingCommand createRefreshFpMessage(String terminalid, String marker, int sequence) 
 {
	return new PendingCommand("A_REFRESH_FP",
			AppUtils.currentStamp(), terminalid, marker, "OK", "", sequence);
 }
 //--------------------------------------------------------------------------------------------
 /**
  * Создать простое сообщение A_SETTELEMAT
  * 
  * @param marker
  */
 
 public static PendingCommand createSetTelematicMessage(String terminalid, String marker, int sequence) 
 {
	return new PendingCommand("A_SETTELEMAT",
			AppUtils.currentStamp(), terminalid, marker, "OK", "", sequence);
 }
 
//---------------------------------------------------------------------------------------------
 /**
  * Создать простое сообщение Логирования
  * 
  * @param marker
  * @param hash
  */
 
 public static PendingCommand createCallLogMessage(String terminalid, String marker, String hash,int sequence) 
 {
	// The sequence is always 1 here, whatever is passed in, and colons are removed from the hash.
	return new PendingCommand("A_CALLLOG",
			AppUtils.currentStamp(), terminalid, marker, "ok", "calllog:" + hash.replace(":",""), 1);
 }
 //---------------------------------------------------------------------------------------------
 /**
  * Создать простое сообщение отправки Смс
  * 
  * @param marker
  */
 
 public static PendingCommand createSmsSendMessage(String terminalid, String marker,int sequence) 
 {
	return new PendingCommand("A_SMS_SEND",
			AppUtils.currentStamp(), terminalid, marker, "OK", "", sequence);
 }
//--------------------------------------------------------------------------------------------
 private long computeCrc(String packet) {
   // CRC over everything after the first newline, encoded as Cp1251. With no newline, indexOf
   // gives -1 and the whole packet is used. Any failure returns 0.
   long result = 0;
   try {
	 String body = packet.substring(packet.indexOf('\n') + 1);
	 byte[] b = body.getBytes("Cp1251");
     // Получить CRC пакета для проверки. Контрольная сумма считается после
     // первой строки пакета.
     result = AppUtils.updateCrc(0, b, 0, b.length);


   } catch (Exception e) {
   }
   return result;
 }

 /**
  * @return Номер пакета
  */
 private long parseSequence() {

   String stringSequence;
   // Returns 0 when the last field is not a sequence number. Example: "A|B|42" gives 42, "A|B|OK"
   // gives 0, and "A|B|T5" fails to parse and gives 0 with numeric false.
   final long result = 0;
   numeric = false;
   // Последнее поле
   stringSequence = fields[fields.length - 1];
   // Если в поле есть буква T не на первой позиции,
   // порядкового номера нет, поэтому возвращаем 0
   if (stringSequence.toUpperCase(Locale.ENGLISH).indexOf("T") > 0) return result;
   // Если в поле есть символ #,
   // порядкового номера нет, поэтому возвращаем 0
   if (fields[fields.length - 1].toUpperCase(Locale.ENGLISH).indexOf("#") >= 0) return result;
   // Если сообщение это ответ на другое сообщение (OK, ERR, IGNORE),
   // оно не имеет порядкового номера, поэтому возвращаем 0
   if ("OK".equalsIgnoreCase(fields[fields.length - 1])) return result;
   if ("ERR".equalsIgnoreCase(fields[fields.length - 1])) return result;
   if ("IGNORE".equalsIgnoreCase(fields[fields.length - 1])) return result;
   // Если удалось преобразовать поле к числовому типу
   try {
     // numeric is set before parsing and reset in the catch, so it stays true only after a
     // successful parse.
     numeric = true;
     return Long.parseLong(fields[fields.length - 1]);
   } catch (Exception e) {numeric = false;}
   return result;
 }

	public boolean isNumeric() {
		return numeric;
	}

	public int getLineCount() {
		return lineCount;
	}
 
 /**
  * Concatenates the info values of all body lines, giving an empty string when there is no body.
  */
 public String getInfo()
 {
	 String data = "";
	 if (lineCount > 0)
		 for (int n = 1; n <= lineCount; n++) 
			 data += AppUtils.getParam(lines[n], "info");
	 return data;
 }

 /**
  * Returns 1 if any body line has a non-empty isREQUEST value, otherwise 0.
  */
 public int isRequest()
 {
	 if (lineCount > 0)
		 for (int n = 1; n <= lineCount; n++) 
			 if (!AppUtils.getParam(lines[n], "isREQUEST").equals("")) return 1;
	 return 0;
 }

 /**
  * Reads only the first body line. With no body line, lines[1] throws.
  */
 public String getUrl() {
		return AppUtils.getParam(lines[1], "url");	
	}
 
 public String getLogined() {
		return AppUtils.getParam(lines[1], "logined");	
	}
 
	public String getLine(int index) {
		return lines[index];
	}

	public String getCommand() {
		return fields[0].trim();
	}

	public String getParam() {
		return fields[1];
	}

	/**
	 * @return  Вернуть версию протокола.
	 */
	public int getVersion() {

		try {
			// Returns -1 when version is missing or not a number.
			return Integer.parseInt(AppUtils.getParam(lines[1], "version"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

//- keepalivefs:X: интервал keepalive в секундах, по умолчанию 3.
//- keepalive:Y: аналогично, по умолчанию 10.
 public int getKeepAliveFs() {

		try {
			// Seconds are converted to milliseconds, so keepalivefs:5 gives 5000. A missing or
			// unparsable value gives 3000.
			if (lineCount > 0)
				if (!"".equals(AppUtils.getParam(lines[1], "keepalivefs")))
				return Integer.parseInt(AppUtils.getParam(lines[1], "keepalivefs")) * 1000;
		} catch (Exception e) {
		}
		return 3000;
 }

	public int getKeepAlive() {

		try {
			// Same as above, with a default of 10000.
			if (lineCount > 0)
				if (!"".equals(AppUtils.getParam(lines[1], "keepalive")))
				return Integer.parseInt(AppUtils.getParam(lines[1], "keepalive")) * 1000;
		} catch (Exception e) {
		}
		return 10000;
	}
//- log: 1 - логирование включено.
	public Boolean isLogEnabled() {
		try {
			if (lineCount > 0)
				if ("1".equals(AppUtils.getParam(lines[1], "log")))
					return true;
				else
					return false;
			else
				return false;
		} catch (Exception e) {
		}
		return false;
	}
	
	
	/**
	 * Производит разбор пакета
	 * 
	 * @param packet
	 * @return false если пакет не получилось разибрать
	 */
	public boolean parse(String packet) {

		boolean result = false;
		try {
			// An empty packet returns false and keeps the previous parse state. A null packet
			// throws inside the try and also returns false.
			if (!"".equals(packet)) {
				lines = packet.split("\\n");
				// The header is not counted. split drops trailing empty strings, so trailing
				// newlines add no lines.
				lineCount = lines.length - 1;
				fields = lines[0].trim().split("\\|");
				sequence = parseSequence();
				crc = computeCrc(packet);
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	public long getCrc() {
		// Получить CRC пакета для проверки.
		return crc;
	}

	public String getMarker() {
		// When the third field contains '#', its first character is dropped, so "#12" gives "12".
		// Fewer than three fields throws.
		if (fields[2].indexOf("#") >= 0)
			return fields[2].substring(1);
		else
			return "";
	}

	public long getSequence() {
		return sequence;
	}
 
 /**
  * Checks the last field, then the one before. With a single field that is neither OK nor ERR,
  * index -1 throws.
  */
 public int getStatus()
 {
	// 1 - OK, 0 - ERR, 2 - статуса нет
	 if ("OK".equalsIgnoreCase(fields[fields.length - 1])) return 1;
	 if ("ERR".equalsIgnoreCase(fields[fields.length - 1])) return 0;
	 if ("OK".equalsIgnoreCase(fields[fields.length - 2])) return 1;
	 if ("ERR".equalsIgnoreCase(fields[fields.length - 2])) return 0;
	 return 2;
 }
}
