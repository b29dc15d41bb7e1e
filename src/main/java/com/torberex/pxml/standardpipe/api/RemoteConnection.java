/*
 * Data consumer that holds connection settings (host, port, user, password, path) and a downstream
 * DataConsumer. Each of the three consume methods hands this whole object to a static
 * ContentHandlerFactory method. The factory therefore sees whatever settings are current at the
 * time of that call. Only the port is checked when set; the other settings accept any value,
 * including null.
 */
package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class RemoteConnection implements DataConsumer, Serializable {

	public static final String copyright = "(c) Copyright Acme Report Systems Inc.";

	private static final long serialVersionUID = 1L;

	/**
	 * dataConsumer
	 */
	private DataConsumer dataConsumer;

	private String host;

	private Integer port;

	private String user;

	private String password;

	private String path;

	protected RemoteConnection() {
	}
	
	/**
	 * @param dataConsumer 
	 */
	public RemoteConnection(DataConsumer dataConsumer) {
		this.dataConsumer = dataConsumer;
	}
	
	/**
	 * 
	 * @return dataConsumer
	 */
	DataConsumer getDataConsumer() {
		return dataConsumer;
	}

	/**
	 * 
	 * @param dataConsumer
	 */
	public void setDataConsumer(DataConsumer dataConsumer) {
		this.dataConsumer = dataConsumer;
	}

	/**
	 * 
	 * @return host
	 */
	String getHost() {
		return host;
	}

	/**
	 * 
	 * @param newHost
	 */
	public void setHost(String newHost) {
		this.host = newHost;
	}

	/**
	 * 
	 * @return port
	 */
	Integer getPort() {
		return port;
	}

	/**
	 * 
	 * @param newPort
	 */
	public void setPort(Integer newPort) {
		// Accepts null or any value from 0 through 65535 inclusive. For example, 65536 or -1
		// throws, and the previously stored port stays in place.
		if (newPort != null && (newPort < 0 || newPort > 65535)) {
			throw new IllegalArgumentException(Res.getCodedMessage(37037, "standardpipe",
					"api.RemoteConnection.setPort", "port should in range 0..65535"));
		}
		this.port = newPort;
	}

	/**
	 * 
	 * @return user
	 */
	String getUser() {
		return user;
	}

	/**
	 * 
	 * @param newUser
	 */
	public void setUser(String newUser) {
		this.user = newUser;
	}

	/**
	 * 
	 * @return password
	 */
	String getPassword() {
		return password;
	}

	/**
	 * 
	 * @param newPassword
	 */
	public void setPassword(String newPassword) {
		this.password = newPassword;
	}

	/**
	 * 
	 * @return path
	 */
	String getPath() {
		return path;
	}

	/**
	 * 
	 * @param newPath
	 */
	public void setPath(String newPath) {
		this.path = newPath;
	}

	@Override
	public ContentHandler createContentHandler() throws SAXException {
		// Delegates to the factory with this instance. consumeObject does the same for JAXB
		// objects, and consumeString does the same for XML text.
		return ContentHandlerFactory.createContentHandler(this);
	}

	@Override
	public void consumeObject(Object object) throws JAXBException, SAXException {
		ContentHandlerFactory.marshalObject(this, object);
	}

	@Override
	public void consumeString(String input) throws IOException, ParserConfigurationException,
			SAXException {
		ContentHandlerFactory.parseXmlInput(this, input);
	}

}
