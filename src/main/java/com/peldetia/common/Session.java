/*
 * Process-wide store for the signed-in user's data, which screens share instead of passing it in
 * intents: token, customer, cart, address, orders and last map location, among others. getInstance
 * creates one empty Session on first use. The fields are plain references, so an object set here
 * is the same object every reader sees. setInstance can swap the store out, and passing null makes
 * the next getInstance start over with an empty one.
 */
package com.peldetia.common;

import com.amap.api.location.AMapLocation;
import com.peldetia.ffdog.sdk.Customer;
import com.peldetia.ffdog.sdk.CustomerAddress;
import com.peldetia.ffdog.sdk.Order;
import com.peldetia.ffdog.sdk.OrderGroup;
import com.peldetia.ffdog.sdk.RedPacket;
import com.peldetia.ffdog.sdk.Sender;
import com.peldetia.ffdog.sdk.Shopcart;
import com.peldetia.ffdog.sdk.TipsState;

public class Session {
	private String token;
	private Customer customer;
	private Sender sender;
	private Shopcart shopcart;
	private RedPacket redPacket;
	private TipsState tipsState;
	private boolean isRefreshShopcart;
	private CustomerAddress cAddress;
	private OrderGroup group;
	private String paySn;
	private static Session instance = null;
	/**
	 * AMapActivity reads this to mark the current position; null means no marker is placed.
	 */
	private AMapLocation aMapLocation;
	/**
	 * The order list sets this just before it opens the order details screen.
	 */
	private Order currentOrder;
	
	/**
	 * Public field with no accessor, read and written directly; false on every new Session.
	 */
	public boolean isOrderHint=false;
	/**
	 * Private, so getInstance is the only way to obtain a Session.
	 */
	private  Session() {
	}
	
	
	public OrderGroup getGroup() {
		return group;
	}


	public void setGroup(OrderGroup group) {
		this.group = group;
	}


	public RedPacket getRedPacket() {
		return redPacket;
	}


	public void setRedPacket(RedPacket redPacket) {
		this.redPacket = redPacket;
	}


	public TipsState getTipsState() {
		return tipsState;
	}


	public void setTipsState(TipsState tipsState) {
		this.tipsState = tipsState;
	}


	public boolean isRefreshShopcart() {
		return isRefreshShopcart;
	}


	public void setIsRefreshShopcart(boolean isRefreshShopcart) {
		this.isRefreshShopcart = isRefreshShopcart;
	}


	public Sender getSender() {
		return sender;
	}


	public void setSender(Sender sender) {
		this.sender = sender;
	}


	public AMapLocation getaMapLocation() {
		return aMapLocation;
	}


	public void setaMapLocation(AMapLocation aMapLocation) {
		this.aMapLocation = aMapLocation;
	}


	public Order getCurrentOrder() {
		return currentOrder;
	}


	public void setCurrentOrder(Order currentOrder) {
		this.currentOrder = currentOrder;
	}

	
	/**
	 * Replaces the shared store outright; null discards all stored state, and the next getInstance
	 * builds a fresh Session.
	 */
	public static void setInstance(Session instance) {
		Session.instance = instance;
	}

	
	public static synchronized Session getInstance() {
		if (instance == null) {
			instance = new Session();
		}
		synchronized (instance) {
			return instance;
		}
	}
	
	public String getPaySn() {
		return paySn;
	}

	public void setPaySn(String paySn) {
		this.paySn = paySn;
	}

	public CustomerAddress getcAddress() {
		return cAddress;
	}
	
	public void setcAddress(CustomerAddress cAddress) {
		this.cAddress = cAddress;
	}
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	
	public Shopcart getShopcart() {
		return shopcart;
	}

	public void setShopcart(Shopcart shopcart) {
		this.shopcart = shopcart;
	}
}
