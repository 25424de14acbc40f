/*
 * A Runnable that holds a TaskResults, set and read through its accessors.
 */
package com.welberia.ebible.usertasks;

public abstract class TaskRunnable implements Runnable{

	TaskResults<?> result;

	public void setTaskResult(TaskResults<?> result){
		this.result = result;
	}
	
	public TaskResults<?> getTaskResult(){
		return result;
	}
	
}
