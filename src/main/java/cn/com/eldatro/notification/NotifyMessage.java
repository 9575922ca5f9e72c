package cn.com.eldatro.notification;

/**
 * 定义通知消息接口
 */
public abstract class NotifyMessage {
	
	protected String msgTitle; //消息标题
	protected String msgContent;; //消息内容
	protected int priorityLevel; //消息级别
	
	/**
	 * Only messages with a non-null id can replace an already queued message of the same id.
	 */
	protected MessageID id; //用于表示消息的唯一编号方便覆盖。
	
	/**
	 * 取得消息ID
	 * @return
	 */
	public MessageID getId() {
		return id;
	}
	/**
	 * 设置消息ID
	 * @param id
	 */
	public void setId(MessageID id) {
		this.id = id;
	}

	public NotifyMessage(){
		
	}
	/**
	 * 创建通知消息
	 * @param msgTitle
	 * @param msgContent
 	 * @param priorityLevel
	 * @param id - 消息ID，用于表示消息的唯一编号。
	 */
	public NotifyMessage(String msgTitle,String msgContent,int priorityLevel,MessageID id){
		this.msgTitle=msgTitle;
		this.msgContent=msgContent;
		this.priorityLevel=priorityLevel;
		this.id=id;
	}
	/**
	 * 创建通知消息
	 * @param msgTitle
	 * @param msgContent
 	 * @param priorityLevel
	 */
	public NotifyMessage(String msgTitle,String msgContent,int priorityLevel){
		// The id stays null with this constructor.
		this.msgTitle=msgTitle;
		this.msgContent=msgContent;
		this.priorityLevel=priorityLevel;
	}
	/**
	 * 取得消息内容
	 * @return
	 */
	public String getMsgContent() {
		return msgContent;
	}
	/**
	 * 设置消息内容
	 * @param msgContent
	 */
	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}
	/**
	 * 取得消息标题
	 * @return
	 */
	public String getMsgTitle() {
		return msgTitle;
	}
	/**
	 * 设置消息标题
	 * @param msgTitle
	 */
	public void setMsgTitle(String msgTitle) {
		this.msgTitle = msgTitle;
	}
	/**
	 * 获取消息优先级
	 * @return
	 */
	public int getPriorityLevel() {
		return priorityLevel;
	}
	/**
	 * 设置消息优先级
	 * @param priorityLevel
	 */
	public void setPriorityLevel(int priorityLevel) {
		this.priorityLevel = priorityLevel;
	}

}
