/*
 * Serializable data holder for one device message, with its hex payload, state, type, timeout and
 * creation time; Lombok generates the accessors and constructors.
 */
package com.talrovik.inviu.ag.service.iiot.cmd.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class BinaryDeviceMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	Long dsn;

	String procId;
	String state;
	Long tno;
	String hex;
	int type;
	int timeoutSeconds;
	long creationTime;

}
