/*
 * Pairs an ItemType with one of three values: a NotificationOption, a NotificationType or an
 * Integer key.
 */
package com.es.CEdev.models.list;

import com.es.CEdev.enums.ItemType;
import com.es.CEdev.models.notification.NotificationOption;
import com.es.CEdev.models.notification.NotificationType;

public class OrderTarget {
	
	private NotificationOption version;
	private ItemType handler;
	private NotificationType group;
	private Integer key;
	
	/**
	 * Each constructor sets the handler and one other field, so the other two getters return null.
	 */
	public OrderTarget(Integer key, ItemType type){
		
		this.key = key;
		this.handler = type;
		
	}
	
	public OrderTarget(NotificationOption version, ItemType type){
		
		this.version = version;
		this.handler = type;
		
	}
	
	public OrderTarget(NotificationType type, ItemType itemType){
		
		this.group = type;
		this.handler = itemType;
		
	}
	
	public NotificationOption getVersion(){ return version; }
	public NotificationType getGroup(){ return group; }
	public ItemType getHandler(){ return handler; }
	public Integer getKey(){ return key; }
	
}
