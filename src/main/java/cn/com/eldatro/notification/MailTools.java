/*
 * Declares a public class with no members.
 */
package cn.com.eldatro.notification;

public class MailTools {
 
 }
