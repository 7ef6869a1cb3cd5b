package com.welnerel.ui;

import com.common.DataInfo;

/**
 * The common library's list item type.
 */
public class CDataInfo extends DataInfo {
}
