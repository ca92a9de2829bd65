/*
 * Holds one traceroute entry as nullable fields (address, hostname, coordinates, ping, salto) that
 * callers fill through setters. It renders them as labelled multiline text, using the stored
 * Context to look up each label from string resources.
 */
package com.fensalin.tracert;

import android.content.Context;

public class Item {
    
    Context context;
    String ip=null;
    String hostname=null;
    Double lat=null;
    Double lng=null;
    Double ping=null;
    Integer salto=null;

    public Item (Context context) {
	this.context=context;

    }

	public Integer getSalto() {
		return salto;
	}

	public void setSalto(Integer salto) {
		this.salto = salto;
	}

	public String getIp() {
		// Returns the placeholder "* * *" while no address has been set; the other getters return
		// null in that case.
		if (ip==null) return "* * *";
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public Double getPing() {
		return ping;
	}

	public void setPing(Double ping) {
		this.ping = ping;
	}

	@Override
	public String toString() {
	    // Reads the fields directly, so any unset field, including ip, prints as "null"; context
	    // must be non-null.
	    return context.getResources().getString(R.string.salto)+": "+salto+"\n\t"+context.getResources().getString(R.string.ip)+":"+ip+"\n\t"+context.getResources().getString(R.string.hostname)+": "+hostname+"\n\t"+context.getResources().getString(R.string.lat)+": "+lat+"\n\t"+context.getResources().getString(R.string.lng)+": "+lng+"\n\t"+context.getResources().getString(R.string.ping)+": "+ping+"\n";
	}	
}
