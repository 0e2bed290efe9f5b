/*
 * Helpers for network addresses and ports: matching an address against the local interfaces,
 * probing a local port, and finding this host's address either from the ECS master or from a
 * public lookup service.
 */
package com.aliyun.nas.distri;

import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;

public class NetUtils {

	/**
	 * Compares the string with each address's text form, so it must be written as getHostAddress
	 * writes it. A failure to list interfaces ends the process with -1.
	 */
	public static boolean containsIp(String ip) {
		try {
			java.util.Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface ne = e.nextElement();
				// Matches whole addresses only.
				for (InterfaceAddress address : ne.getInterfaceAddresses()) {
					if (address.getAddress().getHostAddress().equals(ip)) return true;
				}
			}
		} catch (IOException e) {
			Logger.log("");
			e.printStackTrace();
			System.exit(-1);
		}
		return false;
	}

	/**
	 * Logs each interface's address list and address enumeration; taking no arguments, it is not a
	 * JVM entry point.
	 */
	public static void main() {
		try {
			java.util.Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface ne = e.nextElement();
				Logger.log(ne.getInterfaceAddresses());
				Logger.log("         " + ne.getInetAddresses());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isPortUsing(int port) {
		try {
			InetAddress theAddress = InetAddress.getByName("127.0.0.1");
			Socket socket = new Socket(theAddress, port);
			socket.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Asks the ECS master's HTTP port for the get_ip action with up to three tries, two seconds
	 * apart, and returns the trimmed body; failure throws a RuntimeException instead of returning
	 * null.
	 */
	public static String getInnerV4IP(String ecsMasterIp) {

		Pair<Integer, String> res = HttpClientUtils.httpGet(ecsMasterIp, PortsCenter.ECS_MASTER_HTTP_PORT,
				ActionCenter.GET_IP, "", 3);
		if (res == null || res.left != 200) {
			throw (new RuntimeException("Can't get inner ip"));
		}
		return res.right.trim();
	}

	public static String getV4IP() {
		try {
			// Reads the public address as a single line from this lookup service (system property
			// checkip.url); returns null on any failure.
			URL whatismyip = new URL(System.getProperty("checkip.url", "http://checkip.amazonaws.com"));
			BufferedReader in = new BufferedReader(new InputStreamReader(whatismyip.openStream()));
			String ip = in.readLine(); // you get the IP as a String
			in.close();
			return ip;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("Failed to get external IP");
			return null;
		}
	}

	public static void main(String[] args) {
		System.out.println(getV4IP());
	}
}
