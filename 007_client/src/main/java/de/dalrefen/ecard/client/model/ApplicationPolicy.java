package de.dalrefen.ecard.client.model;

/**
 * What the application does once a process is done.
 */
public enum ApplicationPolicy
{
	stayOpen, hideAfterProcess
}
