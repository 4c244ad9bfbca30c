/*
 * Lets callers fill a background unit with JCoRequest objects instead of functions, while reusing
 * the parent's queue, guid and identifier handling. addRequest accepts only the runtime's
 * DefaultRequest type. On commit, each request's wrapped function is copied into the inherited
 * function list, and the parent commit then validates, locks and executes the unit.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.util.Codecs;

import java.util.ArrayList;
import java.util.List;

final class AbapRequestUnit extends AbapFunctionUnit implements JCoRequestUnit
{
    List<JCoRequest> requests = new ArrayList<JCoRequest>();


    AbapRequestUnit (JCoBackgroundUnitAttributes unitAttributes)
    {
        super (unitAttributes);
    }

    /**
     * Copies go through super.addFunction, so check() applies: once commit has locked the unit,
     * calling this again throws the illegal-state error.
     */
    AbapFunctionUnit toAbapFunctionUnit()
    {
        for (JCoRequest request : requests)
        {
            // addRequest admits only DefaultRequest instances, and this cast relies on that.
            DefaultRequest defReq = (DefaultRequest) request;
            super.addFunction (defReq.function);
        }
        return this;
    }

    @Override
    public void addRequest (JCoRequest request)
    {
        // Calls check(), so this single-request add fails after commit; a null
        // request throws NullPointerException on getClass().
        check();
        if (!(request instanceof DefaultRequest))
            throw new JCoRuntimeException (131,
                                           "JCO_ERROR_ILLEGAL_ARGUMENT",
                                           "Only Requests created by the JCo runtime are allowed. "
                                           + request.getClass()
                                                    .getName()
                                           + " is not allowed");
        requests.add (request);
    }

    @Override
    public void addRequests (List<JCoRequest> requestsToAdd)
    {
        // Checked before the loop, so nothing is added once the unit is locked.
        check();
        for (JCoRequest request : requestsToAdd)
            addRequest (request);
    }

    @Override
    public List<JCoRequest> getRequests()
    {
        // Returns the live list, unlike getFunctions, which wraps its list in a read-only view.
        return requests;
    }

    @Override
    public void commit (JCoDestination destination) throws JCoException
    {
        // Must run before super.commit, which rejects a unit whose function list is empty.
        toAbapFunctionUnit();
        super.commit (destination);
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        buf.append ("Request unit: id=")
           .append (Codecs.Hex.encode (guid));

        if (queueSet != null)
        {
            buf.append (", queues=[");
            boolean first = true;
            for (String queue : queueSet)
            {
                if (!first)
                    buf.append (", ");
                else
                    first = false;
                buf.append (queue);
            }
            buf.append ("]");
        }

        // Lists request names rather than function names, since the functions are copied in only
        // at commit.
        buf.append (", requests=[");
        boolean first = true;
        for (JCoRequest req : requests)
        {
            if (!first)
                buf.append (", ");
            else
                first = false;
            buf.append (req.getName());
        }
        buf.append ("]");

        return buf.toString();
    }

}
