/*
 * Dispatches file-manager method names from the bridge to the matching ModuleFileManager method
 * and reports a thread model for each name. callNative passes the raw parameter string and
 * callback id through unchanged and returns the method's result string. threadModel returns 1 for
 * each of the fourteen names callNative handles and 3 for any other name.
 */
package com.pelronor.hybird.module.filemanager;

public final class MD_ModuleFileManager {

	/**
	 * 调用指定方法
	 */ 	
	public static String callNative(ModuleFileManager module, String methodName, String methodParams, String callbackId){
		// An unknown method name matches no case, so the result stays null.
		String methodResult = null;
		switch(methodName){
			case "createDir":
				methodResult = module.createDir(methodParams, callbackId);
				break;
			case "rmdir":
				methodResult = module.rmdir(methodParams, callbackId);
				break;
			case "createFile":
				methodResult = module.createFile(methodParams, callbackId);
				break;
			case "remove":
				methodResult = module.remove(methodParams, callbackId);
				break;
			case "copy":
				methodResult = module.copy(methodParams, callbackId);
				break;
			case "move":
				methodResult = module.move(methodParams, callbackId);
				break;
			case "rename":
				methodResult = module.rename(methodParams, callbackId);
				break;
			case "ls":
				methodResult = module.ls(methodParams, callbackId);
				break;
			case "open":
				methodResult = module.open(methodParams, callbackId);
				break;
			case "read":
				methodResult = module.read(methodParams, callbackId);
				break;
			case "write":
				methodResult = module.write(methodParams, callbackId);
				break;
			case "exist":
				methodResult = module.exist(methodParams, callbackId);
				break;
			case "getMD5":
				methodResult = module.getMD5(methodParams, callbackId);
				break;
			case "getAttribute":
				methodResult = module.getAttribute(methodParams, callbackId);
				break;
		}
		
		return methodResult;
	}

	/**
	 * 获取指定方法是否配置了异步
	 */ 	
	public static int threadModel(String methodName){
		// The names listed here must match callNative's cases; adding a method to only one switch
		// leaves it on the default model 3.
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
