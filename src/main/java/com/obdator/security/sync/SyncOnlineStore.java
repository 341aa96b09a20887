package com.obdator.security.sync;

import com.obdator.security.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class handles all interaction with the RESTful webservice that acts as the online storage location.
 */

public class SyncOnlineStore {
	private SyncComm.IConnectParamProvider m_cpp = null;

	// the class takes in a ConnectParamProvider that it will use for configuration of
	// the http client and web service call headers
	public SyncOnlineStore(SyncComm.IConnectParamProvider cpp) {
		m_cpp = cpp;
	}

	// create an Storage container
	public JSONObject createContainer(String containerName, String containerType) {
		try {
			String resourceName = "/StorageContainers";
			HttpPost httpPost = new HttpPost(makeUrlString(resourceName));
			String postData = "{\r\n" + "\"Name\": " + JSONObject.quote(containerName) + ",\r\n" + "\"Type\": " + JSONObject.quote(containerType) + "\r\n" + "}";

			StringEntity postentity = new StringEntity(postData, "UTF-8");
			postentity.setContentType("application/json");

			httpPost.setEntity(postentity);
			setRequiredHeaders(httpPost);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setHeader("Accept-Charset", "utf-8");

			HttpResponse response = executeHttpRequestForCode(httpPost, HttpURLConnection.HTTP_CREATED);
			if (response != null) {
				// get the string out and convert
				String data = SyncComm.inputStreamToString(response.getEntity().getContent());
				// Only a 201 response gives a result. Any other status returns null.
				return new JSONObject(data);
			}
		} catch (Throwable t) {
			throw throwUnchecked(t);
		}

		return null;
	}

	// rename the storage container with the given id
	public boolean renameContainer(String containerId, String newContainerName) {
		try {
			String resourceName = "/StorageContainers(guid'" + containerId + "')";
			String postData = "{\r\n" + "\"Name\": " + JSONObject.quote(newContainerName) + "\r\n" + "}";

			StringEntity postentity = new StringEntity(postData, "UTF-8");
			postentity.setContentType("application/json");

			// Define the HTTP request to use.
			HttpPut httpPut = new HttpPut(makeUrlString(resourceName));
			httpPut.setEntity(postentity);
			setRequiredHeaders(httpPut);

			// execute the request. Only a 204 (NO CONTENT) counts as success.
			HttpResponse response = executeHttpRequestForCode(httpPut, HttpURLConnection.HTTP_NO_CONTENT);
			if (response != null) {
				return true;
			}
			// Any status other than 204, or no response, gives false.
			return false;
		} catch (Throwable t) {
			throw throwUnchecked(t);
		}
	}

	// Returns one page of the children under the given parent. Pass null as lastChildren to get the
	// first page, then pass the previous page to get the next one. Returns null once there is no
	// next page.
	// 
	// Because of this, you MUST go through the JSONObject until the next URL is NULL to make sure
	// that you've pulled ALL children.
	//
	public JSONObject getChildrenById(String containerId, String parentId, JSONObject lastChildren) throws ClientProtocolException, IOException, URISyntaxException, JSONException {
		JSONObject returnValue = null;

		if (lastChildren == null) {

			// we're just beginning -- request the first page of children of the parent
			String resourceName = "/Items(ContainerID=guid'" + containerId + "',ID=guid'" + parentId + "')/Children?$select=ID,ParentID,Name,Type,Size,Hash,Generation,LastModifiedUtc";

			returnValue = performWebServiceGetRequest(resourceName);
		}
		else {
			// "next" URL is in the passed object's d.__next. If this is empty, there are no more
			// pages and we return null
			String nextUrl = lastChildren.getJSONObject("d").optString("__next", "");
			if (nextUrl.length() > 0) {
				// the "next" URL may come back with the http protocol; always request it over https
				nextUrl = nextUrl.replace("http://", "https://");

				// true means the next URL is used as given, without the service URI prefix.
				returnValue = performWebServiceGetRequest(nextUrl, true);
			}
		}

		return returnValue;
	}

	/**
	 * Returns the id of the last part of the path, reusing existing folders on the way and
	 * creating missing ones. Returns null on failure.
	 */
	public String createFolderItem(String containerId, String parentId, String hierarchyPath) {
		return createHierarchy(containerId, parentId, hierarchyPath, "Container");
	}

	public String createFileItem(String containerId, String parentId, String hierarchyPath) {
		return createHierarchy(containerId, parentId, hierarchyPath, "File");
	}

	public JSONObject createFolderByName(String containerId, String parentId, String name) {
		return createItem(containerId, parentId, name, "Container");
	}

	public boolean uploadFileToCloud(String containerId, String itemId, String uploadFileName, SyncUtils.FileProgressCallBack callback, String fileHash) {
		boolean success = false;
		String resourceName = "/FileStream?ContainerID=guid'" + containerId + "'&ItemID=guid'" + itemId + "'";

		// Open the supplied file.
		File file = new File(uploadFileName);

		// generate the proper e-tag info to be used when sending file upload info
		// This is Etag format is very particular. The eTag value should be surrounded by quotes followed by the number of bytes in the file followed by a ';'
		// followed by an md5 hash. Below is an example;
		// If-None-Match: "21275;dee06edc446264ae6342faeb4ba8192f"

		// also do a check to see if we have the file's hash for this. If we do, pass that along. Otherwise compute it here/
		String assumeHashString = fileHash;
		if (assumeHashString == null) {
			assumeHashString = SyncUtils.computeMD5Hash(file);
		}

		// The length is read from disk now. A fileHash passed in is used as is, without being
		// checked against the file.
		String eTagInfo = "\"" + file.length() + ";" + assumeHashString + "\"";

		// Define the HTTP request to use.
		HttpPut httpPut = new HttpPut(makeUrlString(resourceName));
		httpPut.setEntity(new FileEntityWithCallback(file, "application/octet-stream", callback));
		setRequiredHeaders(httpPut);
		httpPut.setHeader("Content-Type", "application/octet-stream");
		httpPut.setHeader("If-None-Match", eTagInfo);

		// execute the request. No response means failure.
		HttpResponse response = SyncComm.executeHttpRequest(httpPut, m_cpp);
		// Any status other than 200 or 412 also gives false.
		if (response == null) {
			return false;
		}

		// what was the code returned ?
		int responseCode = response.getStatusLine().getStatusCode();

		// both OK (200) and PRECONDITION FAILED (412) count as success here
		if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PRECON_FAILED) {
			success = true;
		}

		return success;
	}

	private boolean downloadFileFromCloud(String containerId, String itemId, String downloadFileName) {
		try {
			String resourceName = "/FileStream?ContainerID=guid'" + containerId + "'&ItemID=guid'" + itemId + "'";
			HttpGet getRequest = new HttpGet(makeUrlString(resourceName));

			setRequiredHeaders(getRequest);

			HttpResponse response = executeHttpRequestForCode(getRequest, HttpURLConnection.HTTP_OK);
			if (response == null) {
				return false;
			}

			// The local file is created only after a 200 response, so a failed request leaves any
			// existing file untouched.
			FileOutputStream file = new FileOutputStream(new File(downloadFileName));
			try {
				response.getEntity().writeTo(file);
			} finally {
				file.close();
			}

			return true;
		} catch (Throwable t) {
			throw throwUnchecked(t);
		}
	}

	public boolean downloadFileFromCloud(String containerId, String itemId, String downloadFileName, SyncUtils.FileProgressCallBack callback, long fullFileSize) {
		HttpURLConnection httpUrlConnection = null;

		boolean success = false;
		String resourceName = "/FileStream?ContainerID=guid'" + containerId + "'&ItemID=guid'" + itemId + "'";

		FileOutputStream file = null;
		try {
			// if we don't have a progress callback, just use the basic effort
			if (callback == null) {
				// Exceptions from the basic download are caught below, logged and turned into
				// false. No file is deleted then, because file is still null.
				return downloadFileFromCloud(containerId, itemId, downloadFileName);
			}

			// we have a callback. Use the HttpURLConnection directly so that we can get to
			// the input stream and manually write to the output file so that we can update
			// the callback as we go.

			// get the connection and determine the amount of bytes we're trying to access
			httpUrlConnection = (HttpsURLConnection) new URL(makeUrlString(resourceName)).openConnection();

			// add the Authorization and Device-Info headers
			httpUrlConnection.addRequestProperty("Authorization", getWebRequestAuthHeader());
			httpUrlConnection.addRequestProperty("Device-Info", getDeviceInfo());

			// try to determine how many bytes we're about to download
			long fileSize = fullFileSize;
			boolean predetermined = true;

			// if we don't have a fullFileSize passed in, look it up on the service. If we still don't
			// have one, use the content length from the connection. If that's unknown too, then make
			// one up for the callback and keep growing it as bytes arrive, so that the progress keeps
			// moving but never reaches 100% before the download is done.

			if (fullFileSize < 0) {
				// getFilesizeById returns -1 when the lookup fails, which moves on to the content
				// length.
				fileSize = getFilesizeById(containerId, itemId);
			}

			// A fullFileSize of 0 skips the service lookup but still falls back to the content
			// length. getContentLength returns -1 when the length is unknown or too large for an
			// int.
			if (fileSize <= 0) {
				fileSize = httpUrlConnection.getContentLength();
			}

			// if it's still not set, then we don't know how large it is but let's give
			// something positive for the call back just so we don't have a divide by 0
			// going on
			if (fileSize < 0) {
				fileSize = 1;
				predetermined = false;
			}

			// now initialize the local file
			try {
				file = new FileOutputStream(downloadFileName);
			} catch (FileNotFoundException e) {
				Log.e("downloadFileFromCloud: failed to create local file " + downloadFileName);
				return false;
			}

			// read chunks of bytes until we've either exceeded the expectation of the
			// file size, or we can't read any more
			final int BUFFSIZE = 2048;
			long bytesWritten = 0;
			byte[] buffer = new byte[BUFFSIZE];
			InputStream fileStream = httpUrlConnection.getInputStream();

			// values used to grow the made up total as the download goes on
			float stepSize = .002f;
			int stepCount = 0;

			while ((bytesWritten < fileSize)) {
				if (callback.getCanceled()) {
					// Returning inside the try still runs the finally block. That block closes and
					// deletes the partial file because success is still false.
					return false;
				}

				int bytesRead = fileStream.read(buffer);

				// did we reach the end of the file unexpectedly ?
				if (bytesRead == -1) {
					// we need to send 100% here to let the client go on ahead and wrap up a full
					// completion of the file
					callback.reportProgress(bytesWritten, bytesWritten);
					// Leaving the loop here still reaches success = true, so a stream that ends
					// before fileSize bytes keeps the partial file and returns true.
					break;
				}

				// write the buffer to the file and count up our bytes
				file.write(buffer, 0, bytesRead);
				bytesWritten += bytesRead;

				// make the callback. However, IF the fileSize we had was "made up" at all, then adjust it
				// according to the equation
				// "total = bytesWritten / (1.0 - 1.0 / (stepCount * stepSize + 1.0))"

				if (!predetermined) {
					// the smaller that this stepsize is, the further away from the original total this
					// gets to be.
					stepCount++;
					// Worked numbers with stepSize 0.002. After 1 chunk, mid2 is about 0.002, so
					// the total is about 501 times bytesWritten. After 500 chunks, mid2 is 0.5 and
					// the total is twice bytesWritten. After 1000 chunks it is 1.5 times. The
					// reported fraction equals mid2, which rises toward 1 without reaching it and
					// keeps the total ahead of bytesWritten.
					float mid1 = (stepCount * stepSize) + 1.0f;
					float mid2 = (1.0f - (1.0f / mid1));
					fileSize = (long) (bytesWritten / mid2);
					callback.reportProgress(bytesWritten, fileSize);
				} else {
					callback.reportProgress(bytesWritten, fileSize);
				}
			}
			success = true;
			// disconnect is reached only on the success path.
			httpUrlConnection.disconnect();
		} catch (Exception e) {
			Log.e("downloadFileFromCloud: " + e.getMessage(), e);
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					Log.e("downloadFileFromCloud: " + e.getMessage(), e);
				}

				// if we didn't succeed here, then dump out and purge the
				// local file that we downloaded
				if (!success) {
					(new File(downloadFileName)).delete();
				}
			}
		}

		return success;
	}

	// open a webservice connection that gets the file's content. Return an InputStream of the bytes
	//
	public InputStream downloadStreamFromCloud(String containerId, String itemId) {
		try {
			String resourceName = "/FileStream?ContainerID=guid'" + containerId + "'&ItemID=guid'" + itemId + "'";
			HttpGet getRequest = new HttpGet(makeUrlString(resourceName));

			setRequiredHeaders(getRequest);

			HttpResponse response = executeHttpRequestForCode(getRequest, HttpURLConnection.HTTP_OK);
			if (response == null) {
				return null;
			}

			return response.getEntity().getContent();
		} catch (Throwable t) {
			throw throwUnchecked(t);
		}
	}

	// open a webservice connection the gets an image from that area. Return an InputStream of the bytes
	//
	public InputStream downloadThumbnailStreamFromCloud(String containerId, String itemId, int nWidth, int nHeight) {
		try {
			// A width or height of 0 or less leaves that parameter out.
			String optionalString = (nWidth > 0 ? "&thumbWidth=" + nWidth : "") + (nHeight > 0 ? "&thumbHeight=" + nHeight : "");
			String resourceName = "/ThumbnailStream?ContainerID=guid'" + containerId + "'&ItemID=guid'" + itemId + "'" + optionalString;

			HttpGet getRequest = new HttpGet(makeUrlString(resourceName));

			setRequiredHeaders(getRequest);

			HttpResponse response = executeHttpRequestForCode(getRequest, HttpURLConnection.HTTP_OK);
			if (response == null) {
				return null;
			}

			return response.getEntity().getContent();
		} catch (Throwable t) {
			throw throwUnchecked(t);
		}
	}

	public boolean deleteItem(String containerId, String itemId) {
		String resourceName = "/Items(ContainerID=guid'" + containerId + "',ID=guid'" + itemId + "')";
		HttpDelete httpdelete = new HttpDelete(makeUrlString(resourceName));

		setRequiredHeaders(httpdelete);

		HttpResponse response = executeHttpRequestForCode(httpdelete, HttpURLConnection.HTTP_NO_CONTENT);
		if (response == null) {
			return false;
		}

		return true;
	}

	// find the item at the given path below the parent. Containers are only descended into when
	// their name matches the first part of the path; any other item matches only when no folder part is left.
	public StorageItem findFile(String containerId, String parentId, String path) {
		try {
			if (path.startsWith(File.separator)) {
				path = path.substring(1);
			}
			// With "/" as separator, "a/b/c.txt" gives topItem "a" and path "b/c.txt", while
			// "c.txt" leaves topItem empty and path unchanged. Only one leading separator is
			// stripped.
			int separatorIndex = path.indexOf(File.separator);
			String topItem = "";
			if (separatorIndex > -1) {
				topItem = path.substring(0, separatorIndex);
				path = path.substring(separatorIndex + 1);
			}

			// A failed first GET returns an empty object, not null. The first pass then finds no
			// results and the next call throws on the missing "d", which the catch below turns
			// into null.
			for (JSONObject children = getChildrenById(containerId, parentId, null); children != null; children = getChildrenById(containerId, parentId, children)) {
				JSONArray result = getResultsFromJObject(children);
				for (int i = 0; i < result.length(); i++) {
					StorageItem curItem = new StorageItem(result.getJSONObject(i));

					if ("Container".equalsIgnoreCase(curItem.getType())) {
						if (topItem.equalsIgnoreCase(curItem.getName())) {
							// Matching ignores case, and only the first matching container is
							// searched.
							return findFile(containerId, curItem.getId(), path);
						}
					} else if (topItem.length() == 0 && curItem.getName().equalsIgnoreCase(path)) {
						return curItem;
					}
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

	// get the account details
	public JSONObject getAccountDetails() {
		String resourceName = "/Account/Details";
		return performWebServiceGetRequest(resourceName);
	}

	// get the container details for the given container name and type

	public JSONObject getStorageContainerByNameAndType(String containerName, String containerType) {
		String resourceName = "/StorageContainers?$select=ID,Name,Type,MegabytesUsed,CreatedUtc,RootID,Root,RecoveryAreaID,RecoveryArea&$filter=Name eq '" + escapeODataString(containerName) + "' and Type eq '" + escapeODataString(containerType) + "'";
		return performWebServiceGetRequest(resourceName);
	}

	// get the storage container details (everything)
	public JSONObject getStorageContainers() {
		String resourceName = "/StorageContainers?$select=ID,Name,Type,MegabytesUsed,CreatedUtc,RootID,Attributes&$expand=Attributes";
		return performWebServiceGetRequest(resourceName);
	}

	public long getFilesizeById(String containerId, String itemId) {
		long fileSize = -1l;

		try {
			StorageItem item = findFile(containerId, itemId);

			// A missing item or a non-numeric size ends in the catch and leaves -1.
			fileSize = Long.parseLong(item.getSize());
		} catch (Exception e) {
		}

		return fileSize;
	}

	public JSONObject queryChanges(String containerId, long desiredGeneration) {
		try {
			// the service is always asked with a generation >= 0
			if (desiredGeneration < 0) {
				desiredGeneration = 0;
			}

			String resourceName = "/Sync/DownloadChanges";
			HttpPost httpPost = new HttpPost(makeUrlString(resourceName));
			String postData = "{\r\n" + "\"__sync\":\r\n{\r\n" + "\"generation\": " + desiredGeneration + ",\r\n" + "\"storageContainerId\": \"" + containerId + "\"\r\n" + "}\r\n}";

			StringEntity postentity = new StringEntity(postData, "UTF-8");
			postentity.setContentType("application/json");

			httpPost.setEntity(postentity);
			setRequiredHeaders(httpPost);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setHeader("Accept-Charset", "utf-8");

			HttpResponse response = executeHttpRequestForCode(httpPost, HttpURLConnection.HTTP_OK);
			if (response != null) {
				// get the string out and convert
				String data = SyncComm.inputStreamToString(response.getEntity().getContent());
				return new JSONObject(data);
			}
		} catch (Throwable t) {
			throw throwUnchecked(t);
		}

		return null;
	}

	// get the storage item for the given itemID and containerID. Returns null if that fails.

	public StorageItem findFile(String containerId, String itemId) {
		StorageItem returnValue = null;

		try {
			JSONObject fileObj = getItemById(containerId, itemId);

			returnValue = new StorageItem(fileObj.getJSONObject("d"));
		} catch (Exception e) {
		}

		return returnValue;
	}

	public JSONObject getItemById(String containerId, String itemId) {
		String resourceName = "/Items(ContainerID=guid'" + containerId + "',ID=guid'" + itemId + "')?$select=ID,ParentID,Name,Type,Size,Hash,Generation,LastModifiedUtc";

		return performWebServiceGetRequest(resourceName);
	}

	// this is entirely a convenience method. Use the generic method and pull out ParentId
	public String getParentIdById(String containerId, String itemId) {

		try {
			return new StorageItem(getItemById(containerId, itemId).getJSONObject("d")).getParentId();
		} catch (Exception e) {

		}

		return null;
	}

	// dump out the information for an item here.
	public JSONObject getHierarchyInformation(String containerId, String id) {
		String resourceName = String.format("/ItemHierarchy?containerId=guid'%s'&itemId=guid'%s'&$select=ID,ParentID,Name", containerId, id);
		return performWebServiceGetRequest(resourceName);
	}

	public JSONArray getResultsFromJObject(JSONObject jo) {
		try {
			return jo.getJSONObject("d").getJSONArray("results");
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	// This method makes a call to the WebService to get the ID, ParentID and Name. It then goes through all
	// of the data in order to bring back a string representation of the entire hierarchy for the id of the
	// item that was passed in.

	public String getHierarchyString(String containerId, String id) {
		try {
			JSONObject itemObject = getHierarchyInformation(containerId, id);
			// A failed request gives an empty object, so the missing "d" throws here and the
			// method returns "".
			JSONArray hierParts = itemObject.getJSONObject("d").getJSONArray("results");

			// Now go through each response and arrange it correctly so that it can be placed in order.
			int count = hierParts.length();
			if (count > 0) {
				// This is a crude O(n^2) sort
				for (int i = 0; i < count; i++) {
					String testId = hierParts.getJSONObject(i).getString("ID");
					for (int j = 0; j < count; j++) {
						String testParentId = hierParts.getJSONObject(j).getString("ParentID");
						// An item that is the parent of an item later in the array is moved behind
						// it, so children end up before their parents.
						if ((testId.equals(testParentId)) && (i < j)) {
							move(hierParts, i, j);
							// After the move a different element sits at i, so the outer loop
							// visits this index again.
							i--;
						}
					}
				}

				// Now we should be sorted with the bottom level of the hierarchy first and the top level (i.e. no
				// parent ID) last. So now we go back through the array (from position count-1 down to 0) and
				// construct our hierarchy string.
				StringBuilder sb = new StringBuilder();
				// This reads from the end, where the top level sits, down to index 0. Example:
				// sorted names [report.txt, dirb, dira] give "dira/dirb/report.txt".
				for (int i = count; i > 0; i--) {
					if (i != count) {
						sb.append("/");
					}
					String name = hierParts.getJSONObject(i - 1).getString("Name");
					sb.append(name);
				}
				// now return our data
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return "";
	}

	// we need to move an object from position1 to position2 in array
	//
	private void move(JSONArray array, int position1, int position2) throws JSONException {
		while (position1 < position2) {
			JSONObject o = array.getJSONObject(position1);
			// The index is evaluated before the value, so this writes the element at position1 + 1
			// into position1, and the saved element then goes one slot up. Each pass swaps a
			// neighbouring pair, which carries the element from position1 to position2 and shifts
			// the ones between down by one. Example: [A, B, C] with move(0, 2) becomes [B, A, C],
			// then [B, C, A].
			array.put(position1++, array.getJSONObject(position1));
			array.put(position1, o);
		}
	}

	private String createHierarchy(String containerId, String curParentId, String hierarchyItems, String fileType) {
		String curItemId = null;

		try {
			if (hierarchyItems.startsWith(File.separator)) {
				hierarchyItems = hierarchyItems.substring(1);
			}
			if (hierarchyItems.endsWith(File.separator)) {
				hierarchyItems = hierarchyItems.substring(0, hierarchyItems.length() - 1);
			}

			// make the call to get the children under this parent. We will go through them checking for
			// matching names that we're looking for. If there are none, create the whole path.
			JSONObject children = getChildrenById(containerId, curParentId, null);
			JSONArray result = getResultsFromJObject(children);

			// A failed GET also returns an empty object, so it too leads to creating the whole
			// path here.
			if (result.length() < 1) {
				// nothing under this - we can assume that NOTHING exists in this path
				return createHierarchyPrim(containerId, curParentId, hierarchyItems, fileType);
			}

			if (hierarchyItems.indexOf(File.separator) > -1) {
				// We still have to go through the hierarchy.
				String topItem = hierarchyItems.substring(0, hierarchyItems.indexOf(File.separator));
				String remaining = hierarchyItems.substring(hierarchyItems.indexOf(File.separator) + 1);

				while (children != null) {
					for (int i = 0; i < result.length(); i++) {

						JSONObject o = result.getJSONObject(i);
						StorageItem curItem = new StorageItem(o);

						if ("Container".equalsIgnoreCase(curItem.getType()) && topItem.equalsIgnoreCase(curItem.getName())) {
							// Only the first container whose name matches, ignoring case, is
							// descended into.
							return createHierarchy(containerId, curItem.getId(), remaining, fileType);
						}

					}

					// go to the next child and fill up our items
					children = getChildrenById(containerId, curParentId, children);
					result = getResultsFromJObject(children);
				}

				// when we get here, then it means that we didn't find the item
				// we're looking for. So create it here
				return createHierarchyPrim(containerId, curParentId, hierarchyItems, fileType);
			} else {
				// we're at the tail of the search. Just check if the item itself exists as this filetype
				while (children != null) {
					for (int i = 0; i < result.length(); i++) {

						JSONObject o = result.getJSONObject(i);
						StorageItem curItem = new StorageItem(o);

						// Only an item of the requested type counts. A same-named item of another
						// type is ignored, and a new item is created next to it.
						if (fileType.equalsIgnoreCase(curItem.getType()) && hierarchyItems.equalsIgnoreCase(curItem.getName())) {
							return curItem.getId();
						}
					}

					// go to the next child and fill up our items
					children = getChildrenById(containerId, curParentId, children);
					result = getResultsFromJObject(children);
				}

				// if we get here, then we haven't found it. Make it
				JSONObject createItemResponse = createItem(containerId, curParentId, hierarchyItems, fileType);
				return extractItemId(createItemResponse);
			}
		} catch (Exception e) {
			curItemId = null;
		}

		return curItemId;
	}

	private String extractItemId(JSONObject createItemResponse) throws JSONException {
		if (createItemResponse == null) {
			return null;
		}
		JSONObject d = createItemResponse.getJSONObject("d");
		return d.getString("ID");
	}

	// this takes a string hierarchy in the form "dira/dirb/dirc/filename.txt" (split on File.separator) and
	// creates the entries on the server for that item in a loop
	// This returns the ID that it created for the final item in the chain
	private String createHierarchyPrim(String containerId, String parentId, String hierarchyItems, String fileType) {

		try {
			String currentItem = hierarchyItems;
			String curParentId = parentId;

			// Let's go through the items here and add them as containers. The last part is created
			// with the requested type.
			if (hierarchyItems.contains(File.separator)) {
				// Each part but the last is created as a new container without looking for
				// existing ones. This method is reached only once the parent has no matching
				// child.
				String[] hierarchyList = hierarchyItems.split(File.separator);
				currentItem = hierarchyList[hierarchyList.length-1];
				for (int i = 0; i < hierarchyList.length-1; i++) {
					JSONObject createResult = createItem(containerId, curParentId, hierarchyList[i], "Container");
					// If a create fails, createItem returns null, this dereference throws, and the
					// method returns null. Containers created before that stay on the server.
					curParentId = createResult.getJSONObject("d").getString("ID");
				}

			}

			JSONObject createItemResponse = createItem(containerId, curParentId, currentItem, fileType);
			return extractItemId(createItemResponse);

		} catch (Exception e) {
		}

		return null;
	}

	// create a child item with the given name and type under the parent
	private JSONObject createItem(String containerId, String parentId, String itemName, String itemType) {
		try {
			String resourceName = "/Items(ContainerID=guid'" + containerId + "',ID=guid'" + parentId + "')/Children";
			HttpPost httpPost = new HttpPost(makeUrlString(resourceName));
			// itemType is not quoted like the name, so it must not need JSON escaping. The callers
			// in this class pass only "Container" or "File".
			String postData = "{\r\n" + "\"Name\": " + JSONObject.quote(itemName) + ",\r\n" + "\"Type\": \"" + itemType + "\"\r\n" + "}";

			StringEntity postentity = new StringEntity(postData, "UTF-8");
			postentity.setContentType("application/json");

			httpPost.setEntity(postentity);
			setRequiredHeaders(httpPost);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setHeader("Accept-Charset", "utf-8");

			HttpResponse response = executeHttpRequestForCode(httpPost, HttpURLConnection.HTTP_CREATED);
			if (response != null) {
				// get the string out and convert
				String data = SyncComm.inputStreamToString(response.getEntity().getContent());
				return new JSONObject(data);
			}
		} catch (Throwable t) {
			throw throwUnchecked(t);
		}

		return null;
	}

	// Get the base api URL from the object that was passed in during construction
	private String getServiceUri() {
		// With no provider every value is the empty string, so URLs get an empty host and headers
		// get empty values.
		return (m_cpp == null) ? "" : m_cpp.getServiceUri();
	}

	private String getWebRequestAuthHeader() {
		return (m_cpp == null) ? "" : m_cpp.getWebRequestAuthHeader();
	}

	private String getDeviceInfo() {
		return (m_cpp == null) ? "" : m_cpp.getDeviceInfo();
	}

	private JSONObject performWebServiceGetRequest(String strResourceName) {
		return performWebServiceGetRequest(strResourceName, false);
	}

	// Generic routine for getting web service information back in the form
	// of a JSONObject.
	private JSONObject performWebServiceGetRequest(String strResourceName, boolean fullResource) {
		try {
			// Define our URL connection.
			HttpGet httpGet = new HttpGet(fullResource ? strResourceName : makeUrlString(strResourceName));
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-type", "application/json");
			setRequiredHeaders(httpGet);

			// execute the request. Anything but a 200 gives an empty object.
			HttpResponse response = executeHttpRequestForCode(httpGet, HttpURLConnection.HTTP_OK);
			if (response != null) {
				// get the string out and convert
				String strResult = SyncComm.inputStreamToString(response.getEntity().getContent());
				// A null or empty body also yields an empty object, so this method does not return
				// null.
				if ((strResult != null) && (strResult.length() > 0)) {
					return new JSONObject(strResult);
				}
			}
		} catch (Throwable t) {
			throw throwUnchecked(t);
		}

		// it's an empty object
		return new JSONObject();
	}

	// do the http request to the resource that we're going after.
	private HttpResponse executeHttpRequestForCode(HttpUriRequest req, int code) {
		HttpResponse response = SyncComm.executeHttpRequest(req, m_cpp);

		if (response != null) {
			int responseCode = response.getStatusLine().getStatusCode();
			// Any other status, including other 2xx codes, gives null. Callers therefore cannot
			// tell a failed call from an unexpected status.
			return responseCode == code ? response : null;
		}

		return null;
	}

	private void setRequiredHeaders(HttpUriRequest req) {
		SyncComm.setRequiredHeaders(req, m_cpp);
	}

	private String makeUrlString(String resourceName) {
		try {
			URI uri = new URI("https", "//" + getServiceUri() + resourceName, null);

			// replace the special sequences manually to get the correct URL
			return uri.toURL().toString().replace("%3F", "?");
		} catch (Throwable e) {
			throw throwUnchecked(e);
		}
	}

	// escape a value for use inside a quoted OData string literal
	private static String escapeODataString(String value) {
		// Single quotes are doubled as OData literals require, so it's becomes 'it''s'. A null
		// stays null and is concatenated as the text "null".
		return value == null ? null : value.replace("'", "''");
	}

	// throws any Throwable without having to declare checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable t) throws T {
		// The type parameter is inferred as RuntimeException at each call site, so any checked
		// exception is rethrown without being declared or wrapped. The method never returns.
		// Callers write "throw throwUnchecked(t)" only so the compiler sees that branch end.
		throw (T) t;
	}

	// File entity that reports the upload progress to the callback and stops
	// when the callback has been canceled
	//
	private static class FileEntityWithCallback extends AbstractHttpEntity {
		private final File m_file;
		private SyncUtils.FileProgressCallBack m_callback;

		public FileEntityWithCallback(File file, String contentType, SyncUtils.FileProgressCallBack callback) {
			super();
			if (file == null) {
				throw new IllegalArgumentException("File may not be null");
			}
			m_file = file;
			m_callback = callback;
			setContentType(contentType);
			if (m_callback != null) {
				// Zero progress is reported as soon as the entity is built, before any byte is
				// sent.
				m_callback.reportProgress(0, file.length());
			}
		}

		/**
		 * Every writeTo and getContent opens a fresh stream on the file, so the client may send
		 * the body again.
		 */
		public boolean isRepeatable() {
			return true;
		}

		public long getContentLength() {
			return this.m_file.length();
		}

		public InputStream getContent() throws IOException {
			return new FileInputStream(this.m_file);
		}

		public void writeTo(final OutputStream outstream) throws IOException {
			if (outstream == null) {
				throw new IllegalArgumentException("Output stream may not be null");
			}
			InputStream instream = new FileInputStream(this.m_file);
			try {
				long totalTransmitted = 0;
				final long totalLength = m_file.length();
				byte[] tmp = new byte[4096];
				int l;
				while ((l = instream.read(tmp)) != -1) {
					outstream.write(tmp, 0, l);
					totalTransmitted += l;
					if (null != m_callback) {
						if (m_callback.getCanceled()) {
							// Cancelling aborts the write with an IOException in the middle of the
							// body.
							throw new IOException("Canceled");
						}
						m_callback.reportProgress(totalTransmitted, totalLength);
					}
				}
				outstream.flush();
			} finally {
				instream.close();
			}
		}

		public boolean isStreaming() {
			// The content comes from a file that can be reopened, not from a one-shot stream.
			return false;
		}
	}
}
