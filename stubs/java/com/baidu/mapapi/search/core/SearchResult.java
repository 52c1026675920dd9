/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), which draws no map in this build:
 * the base of search results, with its error code.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND
    }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
