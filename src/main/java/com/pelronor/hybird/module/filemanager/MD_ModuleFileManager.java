package com.pelronor.hybird.module.filemanager;

public final class MD_ModuleFileManager {

	/**
	 * 调用指定方法
	 */ 	
	public static String callNative(ModuleFileManager obj, String methodName, String methodParams, String callbackId){
		String methodResult = null;
		switch(methodName){
			case "createDir":
				methodResult = obj.createDir(methodParams, callbackId);
				break;
			case "rmdir":
				methodResult = obj.rmdir(methodParams, callbackId);
				break;
			case "createFile":
				methodResult = obj.createFile(methodParams, callbackId);
				break;
			case "remove":
				methodResult = obj.remove(methodParams, callbackId);
				break;
			case "copy":
				methodResult = obj.copy(methodParams, callbackId);
				break;
			case "move":
				methodResult = obj.move(methodParams, callbackId);
				break;
			case "rename":
				methodResult = obj.rename(methodParams, callbackId);
				break;
			case "ls":
				methodResult = obj.ls(methodParams, callbackId);
				break;
			case "open":
				methodResult = obj.open(methodParams, callbackId);
				break;
			case "read":
				methodResult = obj.read(methodParams, callbackId);
				break;
			case "write":
				methodResult = obj.write(methodParams, callbackId);
				break;
			case "exist":
				methodResult = obj.exist(methodParams, callbackId);
				break;
			case "getMD5":
				methodResult = obj.getMD5(methodParams, callbackId);
				break;
			case "getAttribute":
				methodResult = obj.getAttribute(methodParams, callbackId);
				break;
		}
		
		return methodResult;
	}

	/**
	 * 获取指定方法是否配置了异步
	 */ 	
	public static int threadModel(String methodName){
		int thread = 3;
		switch(methodName){
            case "createDir":
            case "rmdir":
            case "createFile":
            case "remove":
            case "copy":
            case "move":
            case "rename":
            case "ls":
            case "open":
            case "read":
            case "write":
            case "exist":
            case "getMD5":
            case "getAttribute":
                thread = 1;
                break;
			default:
				thread = 3;
		}
		return thread;
	}
}
