/*
 * Wraps Apache HttpClient for simple GET and POST requests between nodes, returning each result as
 * a pair of status code and body. GET calls share one static client, while each POST builds and
 * closes its own. The retrying overloads repeat a call every two seconds until a 200 arrives.
 * fetchTask builds on the retrying GET to pull one task from a master and deserialize it.
 */
package com.aliyun.nas.distri;

import com.aliyun.nas.distri.task.TransferTask;
import com.aliyun.nas.utils.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {
	public static final int INF = 1000000000;
	public static CloseableHttpClient httpclient = HttpClients.createDefault();

	/**
	 * Yields (200, body) on success, (code, null) for any other status, and (-1, null) if sending
	 * or reading fails. Once a response exists it is closed in every case.
	 */
	public static Pair<Integer, String> httpGet(String url) {
		HttpGet httpGet = new HttpGet(url);

		CloseableHttpResponse response = null;
		try {
			response = httpclient.execute(httpGet);
		} catch (IOException e) {
			e.printStackTrace();
			return Pair.of(-1, null);
		}
		try {
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				return Pair.of(200, EntityUtils.toString(entity));
			} else {
				return Pair.of(response.getStatusLine().getStatusCode(), null);
			}
		} catch (IOException e) {
			return Pair.of(-1, null);
		} finally {
			try {
				response.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Makes a single attempt; a failure or non-200 reply yields null rather than an exception,
	 * while an error thrown by deserialize propagates.
	 */
	public static TransferTask fetchTask(String masterIp, int masterPort, int slave_id) throws Exception {
		Pair<Integer, String> pair = httpGet(masterIp, masterPort + "", ActionCenter.IDC_SLAVE_FETCH_TASK,
				"slave_id=" + slave_id, 1);
		if (pair == null || pair.left != 200) {
			return null;
		}
		String jsonString = pair.right;
		return TransferTask.deserialize(jsonString);
	}

	// returns null when every attempt fails
	public static Pair<Integer, String> httpGet(String ip, String port, String action, String params, int retry) {
		// Sleeps after every failed attempt, the last included, so retry 3 with no success sends
		// three requests, waits about six seconds, then returns null; retry 0 or less returns null
		// at once. A -1 from a failed connection counts as a failure like any other code, and an
		// interrupt during the sleep is printed while the loop goes on.
		while (retry-- > 0) {
			Pair<Integer, String> pair = httpGet("http://" + ip + ":" + port + "/" + action + "?" + params);
			if (pair.left == 200) {
				return pair;
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	public static Pair<Integer, String> httpGet(String ip, int port, String action, String params, int retry) {
		return httpGet(ip, port + "", action, params, retry);
	}
	

	/**
	 * Returns the server's status and body whatever the code, and (400, null) if the request
	 * throws an IOException.
	 */
	public static Pair<Integer, String> httpPost(String ip, int port, String action, String data) {
		// Each POST builds its own client, separate from the shared GET client, and closes it.
		CloseableHttpClient httpclientInner = HttpClients.createDefault();

		ByteArrayEntity byteArrayEntity = null;
		try {
			byteArrayEntity = new ByteArrayEntity(data.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpPost postMethod = new HttpPost("http://" + ip + ":" + port + "/" + action);
		postMethod.setEntity(byteArrayEntity);
		String msg;

		try {
			HttpResponse rawResponse = httpclientInner.execute(postMethod);
			int code = rawResponse.getStatusLine().getStatusCode();
			msg = EntityUtils.toString(rawResponse.getEntity());
			return Pair.of(code, msg);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the client releases its connections, the response's among them.
				httpclientInner.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return Pair.of(400, null);
	}

	/**
	 * Unlike the GET retry, running out of attempts returns (500, "something wrong") rather than
	 * null, so callers can read left without a null check.
	 */
	public static Pair<Integer, String> httpPost(String ip, int port, String operation, String data, int retry) {
		while (retry-- > 0) {
			Pair<Integer, String> pair = httpPost(ip, port, operation, data);
			if (pair.left == 200)
				return pair;
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return Pair.of(500, "something wrong");
	}

}
