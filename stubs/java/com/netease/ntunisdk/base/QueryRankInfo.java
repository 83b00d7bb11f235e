/*
 * Stand-in for the UniSDK framework (com.netease.ntunisdk.base), outside code that is not part of this project.
 * A rank query's type; the game passes none.
 */
package com.netease.ntunisdk.base;

public class QueryRankInfo {
}
