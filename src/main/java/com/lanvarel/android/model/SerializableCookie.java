/*
 * Copies every property of an Apache HttpClient Cookie into plain fields at construction. The
 * snapshot can then go through Java serialization and still be handed back wherever a Cookie is
 * expected. Most properties are logged at debug level as they are copied; the value and the expiry
 * date are not.
 */
package com.lanvarel.android.model;

import com.lanvarel.android.utils.RBLogger;

import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;

public class SerializableCookie implements Cookie, Serializable {

	private static final long serialVersionUID = 412062207359924037L;
	private String comment;
	private String commentUrl;
	private String domain;
	private Date expiryDate;
	private boolean isPersistent;
	private boolean isSecure;
	private String name;
	private String path;
	private int[] ports;
	private String value;
	private int version;

	public SerializableCookie(Cookie cookie) {

		comment = cookie.getComment();
		RBLogger.d(this, "Comment :" + comment);

		commentUrl = cookie.getCommentURL();
		RBLogger.d(this, "Comment url :" + commentUrl);

		domain = cookie.getDomain();
		RBLogger.d(this, "Domain :" + domain);

		expiryDate = cookie.getExpiryDate();

		name = cookie.getName();
		RBLogger.d(this, "Name :" + name);

		path = cookie.getPath();
		RBLogger.d(this, "Path :" + cookie.getPath());

		ports = cookie.getPorts();
		RBLogger.d(this, "Ports :" + ports);

		value = cookie.getValue();

		version = cookie.getVersion();
		RBLogger.d(this, "Version :" + version);

		isPersistent = cookie.isPersistent();
		RBLogger.d(this, "Is persistent :" + isPersistent);

		isSecure = cookie.isSecure();
		RBLogger.d(this, "Is secure :" + isSecure);
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public String getCommentURL() {
		return commentUrl;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public Date getExpiryDate() {
		return expiryDate;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public int[] getPorts() {
		return ports;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public boolean isExpired(Date date) {
		// A cookie with no expiry date never expires. Otherwise it counts as expired from its
		// expiry instant onward, so an expiry at 1000 ms checked at 1000 ms is already expired.
		return expiryDate != null && expiryDate.getTime() <= date.getTime();
	}

	@Override
	public boolean isPersistent() {
		return isPersistent;
	}

	@Override
	public boolean isSecure() {
		return isSecure;
	}

}
