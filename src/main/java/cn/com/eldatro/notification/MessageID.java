/*
 * Message identity; addMessage calls this equals overload to merge queued duplicates.
 */
package cn.com.eldatro.notification;

public abstract class MessageID {
	
	public abstract boolean equals(MessageID mid);
}
