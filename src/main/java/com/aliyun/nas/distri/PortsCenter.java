/*
 * Fixed port numbers for the ECS master's HTTP server and the ECS slave's TCP listener.
 */
package com.aliyun.nas.distri;

public class PortsCenter {

	public final static int ECS_MASTER_HTTP_PORT = 21000;
	public final static int ECS_SLAVE_TCP_PORT = 23000;
}
