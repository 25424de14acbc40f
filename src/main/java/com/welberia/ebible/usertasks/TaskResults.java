/*
 * Carries a task's type code, optional value, Runnable and error code back to the caller.
 * errorCode starts at 0, which equals ERROR, so a result reads as failed until it is set to
 * SUCCESS.
 */
package com.welberia.ebible.usertasks;

public class TaskResults<T> {
	static final int ERROR = 0;
	static final int SUCCESS = 1;
	
	private T result;
	private int taskType;
	private Runnable runnable;
	private int errorCode = 0;
	
	public void setTaskType(int type){
		taskType = type;
	}
	
	public int getTaskType(){
		return taskType;
	}
	
	public void setResult(T res){
		result = res;
	}
	
	public T getResult(){
		return result;
	}
	
	public void setErrorCode(int err){
		errorCode = err;
	}
	
	public int getErrorCode(){
		return errorCode;
	}
	
	public void setRunnable(Runnable run){
		runnable = run;
	}
	
	public Runnable getRunnable(){
		return runnable;
	}
	
}
