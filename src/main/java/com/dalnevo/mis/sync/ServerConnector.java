/*
 * Runs one sync pass that compares the local sync state kept in a summary file with a server
 * handshake and uploads new records as an object file. The pass builds the .txt summary and .obj
 * object file paths from the product key and serial. A missing summary file is only created, an
 * empty one is seeded from the first record, and a non-empty one is checked through its last
 * entry. MisUtils does the record reads, the handshake, the file writes and the upload. Each
 * successful branch adds a summary entry, and the next pass starts from the last entry.
 */
package com.dalnevo.mis.sync;

import android.util.Log;

import com.dalnevo.mis.entity.Summary;
import com.dalnevo.mis.utils.MisUtils;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.CustomStackTrace;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ServerConnector{
	ReadToMe readToMe;
	MisUtils misUtils;
	public ServerConnector(ReadToMe readToMe){
		misUtils=new MisUtils(readToMe);
		this.readToMe=readToMe;
	}
	/**
	 * Returns nothing. Its results are the files it writes and the uploads and sync events it
	 * triggers. Failures inside the inner sync steps are logged through CustomStackTrace rather
	 * than thrown.
	 */
	public void serverConnect() {
		Log.v("MISSYNC", "ServerConnector");
		Map map=new HashMap<String,Object>();
		Map resultMap;
		String filename=misUtils.getProductKeyAndSerial();
		Log.v("filename",filename);
		// Both files live in a MisSync folder under the app's internal files directory and share
		// one base name, so each product key and serial pair has its own pair of files.
		String misDir=readToMe.getApplicationContext().getFilesDir()+"/MisSync";
		Log.v("misDir",misDir);
		File summaryFile=new File(misDir,filename+".txt");
		Log.v("summaryFile", summaryFile.toString());
		File objectFile=new File(misDir,filename+".obj");
		Log.v("objectFile", objectFile.toString());


		if(summaryFile.exists()){
			Log.v("MISSYNC", "Summary file exists");
			// False means empty, and the first-sync branch below runs.
			boolean summeryNotEmpty=misUtils.isSummeryFileNotEmpty(summaryFile);
			Log.v("SummeryFileNotEmpty", "isSummeryFileNotEmpty");
			if(!summeryNotEmpty){
				Summary detailSummary;
				Log.v("MISSYNC", "summery file is Empty");
				// Only the first key of this map is used here, as the hash for the seed entry; an
				// empty map ends the pass at the return below.
				Map firstRowMap=misUtils.getRecordsFromNOnwards(1L,true);
				Log.v("firstRowMap", firstRowMap.toString());
				try{
					if(firstRowMap != null && firstRowMap.keySet() != null && !firstRowMap.keySet().isEmpty()){
						// Seed entry: the first record's key as its hash, record id -1 and force
						// update off.
						detailSummary = MisUtils.getSummaryDetails(filename,firstRowMap.keySet().toArray()[0].toString(), MisUtils.statusConstant.ONLINE.toString(),MisUtils.statusConstant.NEW.toString(),-1L,false);
					}else{
						Log.e(toString(),"Keyset is empty.");
						return;
					}
					Log.v("detailSummary", detailSummary.toString());
					if(null!=detailSummary){
						MisUtils.addToSummery(summaryFile, MisUtils.gson.toJson(detailSummary));
						// The file was empty before the add above, so entry 0 is the seed just
						// written.
						List<Summary> summaryData = MisUtils.readSummaryData(summaryFile);
						Log.v("summaryData",summaryData.toString());
						Summary checkForObj=summaryData.get(0);
						Log.v("Summary obj", checkForObj.toString());
						map.put("md5String", checkForObj.getMd5String());
						map.put("productKey", checkForObj.getProductKey());
						Log.v("resultMap", map.toString());
						String checkJson=MisUtils.gson.toJson(map, Map.class);
						resultMap=misUtils.apiHandShaking(checkJson);
						Log.v("resopnseApi", resultMap.toString());
						//check that the server response is not empty
						if(null!=resultMap && resultMap.size()>0 && !resultMap.containsKey("failureMsg")) {
							// The id is parsed from its string form as a double and then
							// truncated, so a value printed as "42.0" becomes 42.
							Long idObj=Double.valueOf(resultMap.get("id").toString()).longValue();
							Log.v("idObj",idObj.toString());
							// If the server reports id -1 and the same hash as the seed, every
							// record is sent. The new entry takes its hash from the "md5" field
							// inside the last record's "other" JSON and its record id from that
							// record's "id".
							if(idObj==-1L && checkForObj.getMd5String().equals(resultMap.get("md5String"))){
								try{
									map=misUtils.getRecordsFromNOnwards(checkForObj.getRecordId(), true);
									misUtils.writeObjectFile(map, objectFile);
									// Takes the entry whose key comes last in the map's iteration
									// order as the newest record.
									HashMap<String, Object> resultMapLs=(HashMap<String, Object>) map.get(map.keySet().toArray()[map.size()-1].toString());
									JSONObject productJson=new JSONObject(resultMapLs);
									String otherJsonLs = productJson.getString("other");
									detailSummary=MisUtils.getSummaryDetails(filename,MisUtils.gson.fromJson(otherJsonLs, HashMap.class).get("md5").toString(), MisUtils.statusConstant.ONLINE.toString(),MisUtils.statusConstant.NEW.toString(),productJson.getLong("id"),false);
									MisUtils.addToSummery(summaryFile, MisUtils.gson.toJson(detailSummary));
									misUtils.uploadObjFileOnServer(objectFile, detailSummary,checkForObj, filename,false,map.size());
								}catch (Exception e) {
									e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
								}
							}else if(idObj!=-1L && !checkForObj.getMd5String().equals(resultMap.get("md5String"))){
								try{
								map=misUtils.getRecordsFromNOnwards(checkForObj.getRecordId(),true);
								if(map.size()>0){

									misUtils.writeObjectFile(map, objectFile);
									HashMap<String, Object>resultMapLs=(HashMap<String, Object>) map.get(map.keySet().toArray()[map.size()-1].toString());
									Map subMap=MisUtils.checkMD5andInsert(map, resultMap);
									if(!subMap.isEmpty()){
										misUtils.writeObjectFile(subMap, objectFile);

										String subMapMd5Key=subMap.keySet().toArray()[subMap.size()-1].toString();

										// The id inside the sub-map entry must be a Long; any
										// other type throws ClassCastException, which the
										// surrounding catch logs.
										long idObjLs=(Long) ((HashMap) subMap.get(subMapMd5Key)).get("id");
										detailSummary = MisUtils.getSummaryDetails(filename,subMapMd5Key, MisUtils.statusConstant.ONLINE.toString(),MisUtils.statusConstant.SERVER_MATCH.toString(),idObjLs,false);

										MisUtils.addToSummery(summaryFile,MisUtils.gson.toJson(detailSummary));
										misUtils.uploadObjFileOnServer(objectFile, detailSummary, checkForObj, filename,false,map.size());
										Log.v("MISSYNC ls",checkForObj.getCreatedDate().toString());
										misUtils.insertMisSyncEvent(checkForObj.getCreatedDate());
									}else{						
										Log.v("MISSYNC", "subRowMap size is zero");
									}
								}
							}
							catch (Exception e) {
								e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
							}
							}
						}else{
							Log.v("MISSYNC", "mis Server api not connected");
						}
					}
				}catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
					e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
				}
			}else{ //if file is not empty 
				Log.v("MISSYNC", "summery file is not isEmpty");
				List<Summary> summaryData=MisUtils.readSummaryData(summaryFile);
				int summaryDataSize=summaryData.size();
				if(summaryDataSize >=1){
					// The last entry is the most recent checkpoint, so its hash is what the
					// handshake compares against.
					Summary checkForObj=summaryData.get(summaryDataSize-1);
					map.put("md5String", checkForObj.getMd5String());
					map.put("productKey", checkForObj.getProductKey());
					String checkJson=MisUtils.gson.toJson(map, Map.class);
					resultMap=misUtils.apiHandShaking(checkJson);
					if(null!=resultMap && resultMap.size()>0 && !resultMap.containsKey("failureMsg")) {
						if(checkForObj.getMd5String().equals(resultMap.get("md5String"))){
							try{
							//find records after the last synced record id
							map=misUtils.getRecordsFromNOnwards(checkForObj.getRecordId(),false);
							misUtils.writeObjectFile(map, objectFile);
							// An empty result means nothing is newer than the checkpoint. The
							// object file has still been rewritten with the empty map just above.
							if(map.size()>0){
								HashMap<String,Object> resultMapLs=(HashMap<String, Object>) map.get(map.keySet().toArray()[map.size()-1].toString());
								JSONObject productJson=new JSONObject(resultMapLs);
								String otherJsonLs = productJson.getString("other");
								Summary detailSummary = MisUtils.getSummaryDetails(filename,MisUtils.gson.fromJson(otherJsonLs, HashMap.class).get("md5").toString(), MisUtils.statusConstant.ONLINE.toString(),MisUtils.statusConstant.SERVER_MATCH.toString(),productJson.getLong("id"),false);
								MisUtils.addToSummery(summaryFile, MisUtils.gson.toJson(detailSummary));
								//check for forceUpdate in summary file
								if(checkForObj.isForceUpdate()!=null && checkForObj.isForceUpdate()){	
									// A forced upload passes the flag through and records no sync
									// event, unlike the normal path below.
									misUtils.uploadObjFileOnServer(objectFile, detailSummary, checkForObj, filename,checkForObj.isForceUpdate(),map.size());
								}else{
									misUtils.uploadObjFileOnServer(objectFile, detailSummary, checkForObj, filename, false,map.size());
									Log.v("MISSYNC ls",checkForObj.getCreatedDate().toString());
									misUtils.insertMisSyncEvent(checkForObj.getCreatedDate());
							}
							}else{
								Log.v("MISSYNC", "All activities already sync with server.");
							}
							}
							catch (Exception e) {
								e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
							}
						}else  {
							try{
							List<Summary> summaryList=MisUtils.readSummaryData(summaryFile);
							Summary checkForObjById=summaryList.get(summaryList.size()-1);
							map=misUtils.getRecordsFromNOnwards(checkForObjById.getRecordId(), false);
							misUtils.writeObjectFile(map, objectFile);
							HashMap<String, Object>resultMapLs=(HashMap<String, Object>) map.get(map.keySet().toArray()[map.size()-1].toString());
							Map subMap=MisUtils.checkMD5andInsert(map, resultMap);
							// This overwrites the full record map written just above with the
							// subset, even when the subset is empty.
							misUtils.writeObjectFile(subMap, objectFile);
							if(subMap.size()>=1){
								String subMapMd5Key= subMap.keySet().toArray()[subMap.size()-1].toString();
								long idObjLs=(Long) ((HashMap) subMap.get(subMapMd5Key)).get("id");
								Summary detailSummary = MisUtils.getSummaryDetails(filename,subMapMd5Key,MisUtils.statusConstant.ONLINE.toString(),MisUtils.statusConstant.SERVER_MATCH.toString(),idObjLs,false);
								MisUtils.addToSummery(summaryFile,MisUtils.gson.toJson(detailSummary));
								misUtils.uploadObjFileOnServer(objectFile, detailSummary,checkForObjById, filename,false,map.size());
								Log.v("MISSYNC ls",checkForObjById.getCreatedDate().toString());
								misUtils.insertMisSyncEvent(checkForObjById.getCreatedDate());
							}else{
								Summary detailSummaryLs;
								if(resultMap.containsKey("isForceUpdate") && ((Boolean) resultMap.get("isForceUpdate")).booleanValue())
								detailSummaryLs = MisUtils.getSummaryDetails(filename,resultMap.get("md5String").toString(),MisUtils.statusConstant.ONLINE.toString(),MisUtils.statusConstant.SERVER_MATCH.toString(),Double.valueOf(resultMap.get("id").toString()).longValue(),true);
								else
								detailSummaryLs = MisUtils.getSummaryDetails(filename,resultMap.get("md5String").toString(),MisUtils.statusConstant.ONLINE.toString(),MisUtils.statusConstant.SERVER_MATCH.toString(),Double.valueOf(resultMap.get("id").toString()).longValue(),false);
								misUtils.updateRowIds(Double.valueOf(resultMap.get("id").toString()).longValue());
								MisUtils.addToSummery(summaryFile,MisUtils.gson.toJson(detailSummaryLs));

							}
							}
								catch (Exception e) {
									e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
								}
							}
						}
					else{
						Log.v("MISSYNC", "mis Server api not connected");
					}
				}
			}

		}
		else{
			Log.v("MISSYNC", "Summary file doesn't exist Creating new ones");
			// On this call nothing is synced. The next pass finds the file and takes the
			// existing-file path.
			if(misUtils.createSummeryFile(summaryFile)){
				Log.v("MISSYNC", "Summary file is created");
			}else{
				Log.v("MISSYNC", "Not able to make summery file");
			}
		}
	}
}
