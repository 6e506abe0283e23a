package tools.taxi.indigo;

import android.os.SystemClock;

public class PendingCommand{

	String header,source,channel;
	String body = "";
    String messageId = "0";
    int priority = 1;
    int status = 0;
    String   extra = "";
    /**
     * Starts one second in the past, so a new message is expired until postponed.
     */
    long     deadline = SystemClock.elapsedRealtime()-1000;


    PendingCommand(String pHeader, String pSource, String pBody, String MsgId,String pExtra,String pChannel,int pPriority) {
    	header=pHeader;
    	source=pSource;
        body=pBody;
        channel=pChannel;
        messageId=MsgId;
        priority=pPriority;
    	status=0;
    	extra=pExtra;

    }
	PendingCommand(String pHeader, String pSource, String pBody, String pChannel, int pPriority, int pStatus) {
		header=pHeader;
		source=pSource;
		body=pBody;
		channel=pChannel;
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
 * The format is header|source|body|#id, then |extra if extra is non-empty, then a newline, the
 * channel and a blank line. An empty channel is stored back as "indigo".
 */
public String toString()
{
	if ("".equals(channel)) channel="indigo";//если значение пустое, ставим по умолчанию
	String out="";
	if ("".equals(extra)){
		out=header + "|" + source + "|" + body + "|#" + messageId+"\n"+channel+"\n\n";
	}else{
		out=header + "|" + source + "|" + body + "|#" + messageId+"|"+extra+"\n"+channel+"\n\n";
	}
	return new String(out);

}

}
