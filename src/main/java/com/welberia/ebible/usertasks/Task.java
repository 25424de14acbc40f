/*
 * Base type for background jobs that return a TaskResults when called.
 */
package com.welberia.ebible.usertasks;

import java.util.concurrent.Callable;

public abstract class Task implements Callable<TaskResults<?>> {

}
