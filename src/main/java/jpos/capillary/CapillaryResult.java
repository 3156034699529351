/*
 * The plain public fields mirror the nested JSON reply so that Gson can fill them by name. Any
 * level stays null when the reply omits it.
 */
package jpos.capillary;

import java.util.List;

/** A Capillary customer reply: {"response":{"status":{...},"customers":{"customer":[...]}}}. */
public class CapillaryResult {
    public Response response;

    public static class Response {
        public Status status;
        public Customers customers;
    }

    public static class Status {
        public boolean success;
        public String message;
    }

    public static class Customers {
        public List<CapillaryCustomer> customer;
    }
}
