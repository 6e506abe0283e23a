package tools.taxi.indigo;

import android.os.SystemClock;

public class PendingCommand{

	String command, source, values;
	String param = "";
    String messageId = "0";
    int priority = 1;
    int status = 0;
    String   extra = "";
    /**
     * Starts one second in the past, so a new message is expired until postponed.
     */
    long     deadline = SystemClock.elapsedRealtime()-1000;


    PendingCommand(String pCommand, String pSource, String pParam, String pMessageId,String pExtra,String pValues,int pPriority) {
    	command=pCommand;
    	source=pSource;
        param=pParam;
        values=pValues;
        messageId=pMessageId;
        priority=pPriority;
    	status=0;
    	extra=pExtra;

    }
	PendingCommand(String pCommand, String pSource, String pParam, String pValues, int pPriority, int pStatus) {
		command=pCommand;
		source=pSource;
		param=pParam;
		values=pValues;
		priority=pPriority;
		status=pStatus;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public int getStatus()
	{
		return status;
	}

	public int getPriority()
	{
		return priority;
	}

	/**
	 * Uses elapsedRealtime, so wall-clock changes do not shorten or extend the 3500 ms delay.
	 */
	public void postpone() {
	// задержка на 3,5 (сек)
		this.deadline=SystemClock.elapsedRealtime()+3500;
	}

	public void setMessageId(long pId) {
		this.messageId="" + pId;
	}

	public boolean isExpired(){
		return deadline <= SystemClock.elapsedRealtime();
	}

/**
 * The format is command|source|param|#id, then |extra if extra is non-empty, then a newline, the
 * values line and a blank line. An empty values line is stored back as "indigo".
 */
public String toString()
{
	if ("".equals(values)) values="indigo";//если значение пустое, ставим по умолчанию
	String out="";
	if ("".equals(extra)){
		out=command + "|" + source + "|" + param + "|#" + messageId+"\n"+values+"\n\n";
	}else{
		out=command + "|" + source + "|" + param + "|#" + messageId+"|"+extra+"\n"+values+"\n\n";
	}
	return out;

}

}
