package com.company.product.services.core.progress;

/**
 * Supplied by the library's caller to cancel a running operation. Long operations poll
 * isStopped() between steps and while copying; once it returns true they give up.
 */
public interface StopListener {

    boolean isStopped();
}
