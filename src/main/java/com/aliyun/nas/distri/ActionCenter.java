/*
 * Names of the actions exchanged between masters, slaves and TCP connections, grouped by sender.
 * HttpClientUtils puts an action after the host and port as the URL path, so fetchTask requests
 * /idc_slave_fetch_task and getInnerV4IP requests /get_ip.
 */
package com.aliyun.nas.distri;

public class ActionCenter {

	/**
	 * Changing a value changes the request path, so sender and receiver must use the same string.
	 */
	public final static String ECS_SLAVE_REGISTER = "ecs_slave_register";
	public final static String ECS_SLAVE_PUSH_COPIED = "ecs_slave_push_copied";
	public final static String ECS_SLAVE_SHUTDOWN = "ecs_slave_shutdown";
	public final static String MASTER_STATUS = "master_status";

	public final static String IDC_SLAVE_REGISTER = "idc_slave_register";
	public final static String IDC_SLAVE_FETCH_TASK = "idc_slave_fetch_task";
	public final static String IDC_SLAVE_TASK_FINISHED = "idc_slave_task_finished";
	public final static String IDC_SLAVE_SHUTDOWN = "idc_slave_shutdown";

	public final static String IDC_MASTER_FETCH_COPIED = "idc_master_fetch_copied";
	public final static String IDC_MASTER_FETCH_ECS_SLAVES = "idc_master_fetch_ecs_slaves";

	public final static String MANUAL_SHUTDOWN = "manual_shutdown";
	public final static String GET_IP = "get_ip";

	public final static String TCP_CONNECTION_REGISTER = "tcp_connection_register";
	public final static String TCP_CONNECTION_FINISHED = "tcp_connection_finished";
	public final static String TCP_CONNECTION_ALL_DONE = "tcp_connection_all_done";

}
