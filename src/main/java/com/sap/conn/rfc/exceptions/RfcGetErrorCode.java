/*
 * Integer return codes for RFC get operations, with 0 meaning OK; the numbering skips 5, 10, 15 to
 * 18 and 20, so code should compare against these named constants rather than assume a contiguous
 * range.
 */
package com.sap.conn.rfc.exceptions;

public interface RfcGetErrorCode
{
	int RFCGET_O_K              	      =  0;
	int RFCGET_ERROR_NOHANDLE   	      =  1;
	int RFCGET_ERROR_FORMAT      	      =  2;
	int RFCGET_ERROR_READ       	      =  3;
	int RFCGET_ERROR_ENDCHECK   	      =  4;
	int RFCGET_ERROR_TREE        	      =  6;
	int RFCGET_ERROR_MESSAGE    	      =  7;
	int RFCGET_ERROR_EXCEPTION  	      =  8;
	int RFCGET_CALL_BACK         	      =  9;
	int RFCGET_CLOSED     		      	  = 11;
	int RFCGET_MEMORY_INSUFFICIENT        = 12;
	int RFCGET_INVALID_PARAMETER          = 13;
	int RFCGET_ERROR_CONVERSION           = 14;
	int RFCGET_INVALID_PROTOCOL           = 19;
	int RFCGET_CLOSED_DUMP     		      = 21;
	int RFCGET_ERROR_CLASS_EXCEPTION   	  = 22;
    int RFCGET_ERROR_UNSUPPORTED          = 23;
    int RFCGET_ERROR_CONNECTION_CANCELED  = 24;
}
