/*
 * Registers a program with an SAP gateway through native CPIC calls and serves RFC conversations
 * over that registration. accept registers through SAP_CMREGTP3 and then waits for a conversation
 * in cosaccepttp. listen fetches the conversation ID on first use and reads data, while write and
 * read move data. wflush either deallocates and re-accepts, or switches the conversation back to
 * listening. The static niHandles table is shared by every instance and maps each registration's
 * NI handle to its control block, so the static getNextListener can resolve handles from the
 * native layer; close removes the entry and unregisters.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.IntHashTable;
import com.sap.conn.rfc.api.GatewayRegInfo;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;

/**
 * RfcTypeRegisterCpic implements the server side I/O backend for registered RFC servers using a CPIC driver.
 */

public final class RfcTypeRegisterCpic extends CpicDriver {
	/**
	 * Set by wflush after SAP_CMLISTEN3 succeeds and cleared by each write, so listen mode is
	 * entered at most once between writes.
	 */
	private boolean flushed = false;
	/**
	 * True once receiveConversationID has succeeded; cosaccepttp and close reset it so that the
	 * next listen fetches a new conversation ID.
	 */
	private boolean readConvid = false;
	/**
	 * Tells close whether SAP_CMUNREGTP3 must still be called for niHandle.
	 */
	private boolean registered;
	/**
	 * Native registration handle from SAP_CMREGTP3, reset to 0 by close.
	 */
	private int niHandle = 0;
	private RfcRegisterInfo register_info;

	// maps NI handles of registered servers to their connection control blocks
	private static final IntHashTable<RfcIoOpenCntl> niHandles = new IntHashTable<RfcIoOpenCntl>(89, 5);

	@Override
	@SuppressWarnings("deprecation")
	public synchronized RfcIoRc listen(byte[] buffer, int bufsize, int bytes_read[], int timeout) {
		// Zeroed first so that every early error return reports no data read.
		bytes_read[0] = 0;
		if(act_cntl.close_pending) {
			final String text = "listen(RfcTypeRegisterCpic) :: Error : (close_pending)";
			if(act_cntl.trace)
				Trc.ab_rfctrc(text + JCoRuntime.CRLF);
			Trc.criticalTrace(act_cntl, text);
			return RfcIoRc.RFCIO_ERROR_TOOLONG;
		}
		if( broken ) {
			if( act_cntl.trace )
				Trc.ab_rfctrc( "listen :: Error : " + RfcIoRc.RFCIO_ERROR_DEALLOCATED + JCoRuntime.CRLF );
			return RfcIoRc.RFCIO_ERROR_DEALLOCATED;
		}
		if(!readConvid) {
			RfcIoRc rc = receiveConversationID(timeout);
			if(rc != RfcIoRc.RFCIO_O_K)
				return rc;
		}
	
		// The timeout argument only bounds the wait for the conversation ID; the data read itself
		// is bounded by maxReadTimeoutInMillis.
		RfcIoRc rc = coxread( buffer, bufsize, bytes_read, maxReadTimeoutInMillis);
		// A read timeout becomes RFCIO_ERROR_CANCELLED, with a message naming the conversation ID
		// and the wait in milliseconds.
		if (rc == RfcIoRc.RFCIO_ON_TIMEOUT) {
			final StringBuilder stringBuilder = new StringBuilder(90);
			(stringBuilder).append("CPIC-CALL: CMRCV on convId: ").append(act_cntl.getCPICConversationID()).append(" got stuck without receiving any data for ").append(maxReadTimeoutInMillis).append(" ms");
			setMessage(stringBuilder.toString());
			rc = RfcIoRc.RFCIO_ERROR_CANCELLED;
		}
		return rc;
		
	}
	
    @Override
    public RfcIoRc open(RfcOptions options) {
        throw new UnsupportedOperationException("open only available for client");
    }

    public RfcTypeRegisterCpic(RfcIoOpenCntl iocntl) {
		super(iocntl);
	}
	
	@Override
	public synchronized RfcIoRc accept(RfcAcceptInfo acceptInfo) {
        // Registration must succeed first, because cosaccepttp waits on the niHandle it stores.
        RfcIoRc rc = registerConnection(acceptInfo);
        if (rc != RfcIoRc.RFCIO_O_K) {
        	return rc;
        }
        rc = cosaccepttp();
        if (rc != RfcIoRc.RFCIO_O_K) {
        	// Marking the registration as live makes close call SAP_CMUNREGTP3 and drop the handle
        	// from niHandles, even though accepting failed.
        	registered = true;
        	close();
            if (act_cntl.trace) {
                Trc.ab_rfctrc("accept(RfcTypeRegisterCpic) :: Error : " + rc + JCoRuntime.CRLF);
            }
            setMessageTRC(get_rg_info("Connect to SAP gateway failed", register_info));
            return RfcIoRc.RFCIO_ERROR_SYSERROR;
        }
        return RfcIoRc.RFCIO_O_K;
	}

	private RfcIoRc registerConnection(RfcAcceptInfo acceptInfo) {
		// Throws ClassCastException if acceptInfo is not an RfcRegisterInfo.
		register_info = (RfcRegisterInfo) acceptInfo;

		accepted = false;
		// No conversation exists yet, so close and wflush must not call CMDEAL.
		deallocated = true;

		registered = true;
        act_cntl.snc = register_info.usesSNC();

        String gwhost = register_info.getGatewayHost();
        if (gwhost == null) {
            gwhost = "";
        }
        String sapRouter = register_info.getSAPRouter();
        // The router is prefixed to the host, with "/H/" between them unless the router already
        // ends in it. Router "/H/r1" with host "gw" gives "/H/r1/H/gw", and router "/H/r1/H/"
        // gives the same result; a null host counts as empty.
        if (sapRouter != null && sapRouter.length() > 0) {
            StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
            gwhost_buf.append(sapRouter);
            if (!sapRouter.endsWith("/H/")) {
                gwhost_buf.append("/H/");
            }
            gwhost_buf.append(gwhost);
            gwhost = gwhost_buf.toString();
        }
        int[] regHandle = new int[1];
        int rc = SAP_CMREGTP3(
        		register_info.getProgramID(),
        		gwhost, register_info.getGatewayService(),
        		regHandle,
                register_info.getSNCMyName(), register_info.getSNCLibrary(), register_info.getSNCQuality(),
                register_info.usesSNC());
        if (rc != 0) {
        	registered = false;
            if (act_cntl.trace) {
                Trc.ab_rfctrc("accept(RfcTypeRegisterCpic) :: Error : " + rc + JCoRuntime.CRLF);
            }
            setMessageTRC(get_rg_info("Connect to SAP gateway failed", register_info));
            return RfcIoRc.RFCIO_ERROR_SYSERROR;
        } else {
        	niHandle = regHandle[0];
        	// The table is static and also read by getNextListener on other threads, so every
        	// access locks it.
        	synchronized(niHandles) {
        		niHandles.put(niHandle, act_cntl);
        	}
        }
        return RfcIoRc.RFCIO_O_K;
	}
	
	@Override
	public synchronized RfcIoRc read(byte[] buffer, int bufsize, int bytes_read[]) {
        // Reading is refused once close is pending, as in listen, but without a critical trace
        // entry.
        if(act_cntl.close_pending) {
        	if(act_cntl.trace)
        		Trc.ab_rfctrc("wflush(RfcTypeRegisterCpic) :: read : (close_pending)"+ JCoRuntime.CRLF);
        	return RfcIoRc.RFCIO_ERROR_TOOLONG;
        }
        RfcIoRc rc = coxread(buffer, bufsize, bytes_read, maxReadTimeoutInMillis);
		if (rc == RfcIoRc.RFCIO_ON_TIMEOUT) {
			final StringBuilder stringBuilder = new StringBuilder(92);
			(stringBuilder).append("CPIC-CALL: CMRCV on convId: ").append(act_cntl.getCPICConversationID()).append(" got stuck without receiving further data for ").append(maxReadTimeoutInMillis).append(" ms");
			setMessage(stringBuilder.toString());
			rc = RfcIoRc.RFCIO_ERROR_CANCELLED;
		}
		return rc;
	}

	@Override
	public synchronized RfcIoRc write(byte[] buffer, int buffersize, boolean last) {
		// Clearing flushed lets the next wflush enter listen mode again after this write.
		flushed = false;
		return super.write(buffer, buffersize, last);
	}

	@Override
	public synchronized RfcIoRc wflush() {
        // Only an allocated server-side conversation is flushed; in every other case this returns
        // RFCIO_O_K without native calls.
        if(!deallocated && server_mode) {
            int rc = 0;
            // A connection that is stateless, not exclusive and has no unanswered calls, or one
            // being closed, gives up its conversation and immediately waits for the next one on
            // the same registration.
            if((!act_cntl.isStateful() && !act_cntl.isRegExclusive() && act_cntl.unresp_call == 0) || act_cntl.close_pending) {
                rc = CMDEAL();
                if(rc != 0) {
                    // Native codes missing from RfcIoRc.CODES map to RFCIO_ERROR_DRV.
                    RfcIoRc retVal = RfcIoRc.CODES.getOrDefault(rc, RfcIoRc.RFCIO_ERROR_DRV);
                    if(act_cntl.trace)
                        Trc.ab_rfctrc("wflush(RfcTypeRegisterCpic) in CMDEAL :: Error : " + retVal + JCoRuntime.CRLF);
                    return retVal;
                }
                deallocated = true;
                accepted = false;
                // Partner identity is cleared so the next caller must identify itself again.
                act_cntl.identified = false;
                RfcIoRc retVal = cosaccepttp();
                if(retVal != RfcIoRc.RFCIO_O_K) {
                    if(act_cntl.trace)
                        Trc.ab_rfctrc("wflush(RfcTypeRegisterCpic) in cosaccepttp :: Error : " + retVal + JCoRuntime.CRLF);
                    return retVal;
                }
            }
            else if(act_cntl.inCallback == false && flushed == false) {
                rc = SAP_CMLISTEN3();
                if(rc != 0) {
                    RfcIoRc retVal = RfcIoRc.CODES.getOrDefault(rc, RfcIoRc.RFCIO_ERROR_DRV);
                    if(act_cntl.trace)
                        Trc.ab_rfctrc("wflush(RfcTypeRegisterCpic) in SAP_CMLISTEN3 :: Error : " + retVal + JCoRuntime.CRLF);
                    return retVal;
                }
                flushed = true;
            }
        }
        return RfcIoRc.RFCIO_O_K;
	}


	/**
	 * Waits up to waitTime for a conversation, retrying code 10001 for at most 100 attempts in
	 * total. If every attempt returns 10001, loops ends at 100 and the default branch reports
	 * RFCIO_ERROR_INTERNAL "after 100 attempts". Each error code sets registered. Success marks
	 * the conversation as allocated and its ID as read.
	 */
	private RfcIoRc receiveConversationID(int waitTime) {
		RfcIoRc rcVal = RfcIoRc.RFCIO_O_K;
		int rc;
		int loops = 0;
		do {
		    rc = SAP_CMACCPTP3(niHandle, waitTime);
		    if (act_cntl.trace) {
		    	Trc.ab_rfctrc(new StringBuilder(200)
		    			.append("receiveConversationID: SAP_CMACCPTP3(waitTime=").append(waitTime)
		    			.append(", conv_id=").append(Trc.convIDToString(conv_id))
		    			.append(", niHandle=").append(niHandle)
		    			.append(") returns: ").append(String.valueOf(rc)).append(JCoRuntime.CRLF)
		    			.toString());
		    }
		} while (rc == 10001 && ++loops < 100);
	
		if( rc != 0) {
			deallocated = true;
	        switch (rc) {
	        case 6:
	            registered = true;
	            get_cpic_error("SAP_CMACCPTP3", rc);
	            rcVal = RfcIoRc.RFCIO_ERROR_REGISTRATION_DENIED;
	            break;
	        case 18:
	            registered = false;
	            rcVal = RfcIoRc.RFCIO_ERROR_CANCELLED;
	            break;
	        case 20:
                registered = false;
	            get_cpic_error("SAP_CMACCPTP3", rc);
	            rcVal = RfcIoRc.RFCIO_ERROR_SYSERROR;
	            break;
	        case 28:
	            registered = true;
	            create_cpic_error("SAP_CMACCPTP3", "No pong packet received for NI handle [" + niHandle  + "] within " + currentPongTimeoutInSec + " seconds", rc);
                rcVal = RfcIoRc.RFCIO_ERROR_CANCELLED;
	        	break;
	        case 10003:
	            registered = true;
	            rcVal = RfcIoRc.RFCIO_NO_DATA;
	            break;
	        default:
	            registered = true;
	            get_cpic_error("SAP_CMACCPTP3", rc);
                // The lookup only adds the RFC handle that owns niHandle to the critical trace.
                final RfcIoOpenCntl cntl;
                synchronized(niHandles) {
                	cntl = niHandles.get(niHandle);
                }
	            Trc.criticalTrace(act_cntl.hrfc, "ERROR: receiveConversationID: SAP_CMACCPTP3(waitTime=" + waitTime + ", niHandle=" + niHandle + ") returns: " + rc + " after " + loops + " attempts: RFC handle is [" + (cntl == null ? "null" : cntl.hrfc) + ']');
	            rcVal = RfcIoRc.RFCIO_ERROR_INTERNAL;
	            break;
	        }
	        // Codes 18 and 20 end the registration, so its table entry is dropped here; for the
	        // other codes, close removes it and unregisters later.
	        if(!registered) {
		    	synchronized(niHandles) {
		    		niHandles.remove(niHandle);
		    	}
	        }
		} else {
            deallocated = false;
            readConvid	= true;
    		act_cntl.updateConvID();
		}
		return rcVal;
	}
	
	
	/**
	 * Resets all partner data from the previous conversation before accepting a new one.
	 */
	private RfcIoRc cosaccepttp() {
        act_cntl.systnr		= null;
        act_cntl.sysid		= null;
        act_cntl.target		= null;
        act_cntl.kernel_rel = null;
        act_cntl.partner_rel = null;
        act_cntl.partner_type = 0;
        act_cntl.userid		= null;
        act_cntl.lang		= null;
        act_cntl.mandt		= null;
        act_cntl.logon_category = 0;
        act_cntl.th_client_id = null;
        act_cntl.rfc_uuid_set = false;
        act_cntl.rfc_uuid     = null;
 
        // deallocated stays true even on success until receiveConversationID obtains a
        // conversation ID, so until then wflush and close leave the conversation alone.
        deallocated = true;
        readConvid	= false;

        int rc;
        // Unlike receiveConversationID, this waits with -2 and retries code 10001 without limit.
        do {
            rc = SAP_CMACCPTP3(niHandle, -2);
            if (act_cntl.trace) {
                Trc.ab_rfctrc("cosaccepttp: SAP_CMACCPTP3(waitTime=-2, conv_id=" + Trc.convIDToString(conv_id) + ", niHandle=" + niHandle + ") returns: " + rc + JCoRuntime.CRLF);
            }
        } while (rc == 10001);
        

        if (rc != 0) {
            // Any failure ends the registration; code 18 is reported as cancelled and every other
            // code as a system error.
            registered = false;
            get_cpic_error("SAP_CMACCPTP3", rc);
            if (rc == 18) {
                return RfcIoRc.RFCIO_ERROR_CANCELLED;
            }
            return RfcIoRc.RFCIO_ERROR_SYSERROR;
        }
        server_mode = true;
        accepted = true;
        return RfcIoRc.RFCIO_O_K;
	}

	/**
	 * Builds a multi-line error text from the caller's text, the registration parameters and the
	 * native error from SAP_CMPERR, or a fallback line when that is null.
	 */
	private String get_rg_info(String text, RfcRegisterInfo register_info) {
		String errmsg = SAP_CMPERR();
		StringBuilder sb = new StringBuilder(128);
		sb.append(text).append(JCoRuntime.CRLF);
		sb.append("\t" + "connection parameters: " + register_info.toString()).append(JCoRuntime.CRLF);
		sb.append(errmsg != null ? errmsg : "No specific error info available");
		return sb.toString();
	}

	/**
	 * Asks the native layer which registration has pending work and returns its control block.
	 * Returns null when the call fails, when the handle is -1, or when the handle cannot be
	 * resolved.
	 */
	public static RfcIoOpenCntl getNextListener() {
		int[] regHandle = new int[1];
		int rc = SAP_CMGETNEXTHDL(regHandle);
		if(rc == 0) {
			RfcIoOpenCntl cntl = null;
			if(regHandle[0] != -1) {
				synchronized(niHandles) {
					cntl = niHandles.get(regHandle[0]);
				}
				// registerConnection puts the entry only after the native registration returns, so
				// a handle can be reported before it is in the table. The lookup is therefore
				// retried every 10 ms, up to 100 times, about one second.
				if (cntl == null) {
					int i = 100;
					while(cntl == null && i > 0) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							// Interruption stops the waiting early and keeps the interrupt flag
							// set for the caller.
							Thread.currentThread().interrupt();
							break;
						}
						synchronized(niHandles) {
							cntl = niHandles.get(regHandle[0]);i--;
						}
					}
				}
				if(cntl == null) {
					Trc.criticalTrace(null, new StringBuilder(54).append("NI handle [").append(regHandle[0]).append("] cannot be resolved to an RFC handle").toString());
					if(RfcIoOpenCntl.isGeneralTraceOn())
						Trc.ab_rfctrc(new StringBuilder(60).append("getNextListener() failed to resolve NI handle [").append(regHandle[0]).append(']').append(JCoRuntime.CRLF).append(JCoRuntime.CRLF).toString());
				} else if(RfcIoOpenCntl.isGeneralTraceOn()) {
					Trc.ab_rfctrc(new StringBuilder(70).append("getNextListener() resolved NI handle [").append(regHandle[0]).append("] to RFC handle [").append(cntl.hrfc).append(']').append(JCoRuntime.CRLF).append(JCoRuntime.CRLF).toString());
				}
			}
			
			return cntl;
		}
		
		Trc.criticalTrace(null, new StringBuilder(40).append("SAP_CMGETNEXTHDL [").append(regHandle[0]).append("] returned ").append(rc).toString());
		
		return null;
	}

	@SuppressWarnings("deprecation")
	public static RfcRc waitForRequest(long timeout) {
		int rc = SAP_CMLISTEN((int) timeout);
		switch(rc) {
		case 0: 
			return RfcRc.RFC_CALL;
		case 10001:
			return RfcRc.RFC_RETRY;
		}
		return RfcRc.RFC_FAILURE;
	}

	@Override
	public synchronized void close() {
        if (!deallocated) {
     	   int rc = CMDEAL();
     	   if(rc != 0)
     	      Trc.criticalTrace(act_cntl, new StringBuilder(22).append("CMDEAL returned ").append(rc).toString());
     	  	deallocated = true;
        }
	    readConvid	= false;	    
    	synchronized(niHandles) {
    		niHandles.remove(niHandle);
    	}
        if(registered) {
     	   int rc = SAP_CMUNREGTP3(niHandle);
     	   if(rc != 0)
     	      Trc.criticalTrace(act_cntl, new StringBuilder(40).append("SAP_CMUNREGTP3 [").append(niHandle).append("] returned ").append(rc).toString());
     	   registered = false;
        }
    	niHandle = 0;
	}

	@Override
	public synchronized void abort() {
		close();
	}

	/**
	 * Validates the registration parameters, then returns the first of the four counters that
	 * SAP_CMNOREGTP reports for that program ID and gateway.
	 */
	public static int getNumServerConnections(final RfcRegisterInfo registerInfo) throws RfcException {
		//first check the parameters of the RegisterInfo
	    registerInfo.checkParameters();
	    int[] numberRegTPs = execute_SAP_CMNOREGTP(registerInfo);
	    return numberRegTPs[0];
	}
	
	public static GatewayRegInfo getGatewayRegInfo(final RfcIoOpenCntl cntl) throws RfcException {
    	GatewayRegInfo gwInfo = null;
    	try{
    		// A channel of another driver type is caught below and yields null instead of an
    		// exception.
    		final RfcTypeRegisterCpic rfcRegistered = (RfcTypeRegisterCpic)cntl.getChannel();
    		final int[] numberRegTPs = execute_SAP_CMNOREGTP(rfcRegistered.register_info);
    		gwInfo = new GatewayRegInfo(numberRegTPs[0], numberRegTPs[1], numberRegTPs[2], numberRegTPs[3]);
    	} catch(ClassCastException cce) {
    		//the Channel is not in the correct class
    		gwInfo = null;
    	}
    	return gwInfo;
	}


	/**
	 * Composes the gateway host exactly as registerConnection does and queries SAP_CMNOREGTP into
	 * a four-element array. Return code 1 becomes an internal error with a fixed message; any
	 * other nonzero code becomes a communication error carrying the SAP_CMPERR text.
	 */
	private static int[] execute_SAP_CMNOREGTP(final RfcRegisterInfo regInfo) throws RfcException {
		String gwhost = regInfo.getGatewayHost();
	    if (gwhost == null) {
	        gwhost = "";
	    }
	    String sapRouter = regInfo.getSAPRouter();
	    if (sapRouter != null && sapRouter.length() > 0) {
	        StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
	        gwhost_buf.append(sapRouter);
	        if (!sapRouter.endsWith("/H/")) {
	            gwhost_buf.append("/H/");
	        }
	        gwhost_buf.append(gwhost);
	        gwhost = gwhost_buf.toString();
	    }
	    int[] numberRegTPs = new int[4];
	    int rc = SAP_CMNOREGTP(regInfo.getProgramID(), gwhost, regInfo.getGatewayService(), numberRegTPs);
	    if (rc != 0) {
	    	String message = null;
	    	RfcErrorGroup group;
	    	if(rc == 1) {
	    		 message = "Error in JNI operation; see the default error log";
	    	     group = RfcErrorGroup.RFC_ERROR_INTERNAL;
	    	} else {
	    		 message = SAP_CMPERR();
	    	     group = RfcErrorGroup.RFC_ERROR_COMMUNICATION;
	    	}
	    	throw new RfcException(RfcRc.RFC_FAILURE, message, group, 0, false, null);
	    }
	    return numberRegTPs;
	}
	
}
