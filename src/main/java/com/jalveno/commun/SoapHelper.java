package com.jalveno.commun;

import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class SoapHelper {
	/**
	 * Milliseconds, used by the calls that take no timeout argument.
	 */
	private static int TIMEOUT = 40000;
	/**
	 * Read only when noResult is true, so set it before such calls.
	 */
	private static String SOAPResponsePath;
	
	/**
	 * Set resources path name
	 * @param soapResponsePath : resource path name
	 */
	public static void setSOAPResponsePath(String soapResponsePath) {
		SOAPResponsePath = soapResponsePath;
	}	
	 
	/**
	 * Request the asmx web service and return the String result
	 * @param serviceName : Service Name
	 * @param webServiceURL : webServiceURL
	 * @param parameters : map key->param/value->value
	 * @return : String result.
	 * @throws Exception : Throw connexion problem
	 */
	public static Object RequestStringWebService(String serviceName, String webServiceURL, Map<String,Object> parameters) throws Exception {
		String Domaine = "";
		String Path = "";
		
		// Decode path information
		int Port=443;
		// https
		if (webServiceURL.startsWith("https://")==true) {
			int posSlash = webServiceURL.indexOf("/", 8);
			Domaine = webServiceURL.substring(8,(posSlash!=-1?posSlash:webServiceURL.length()));
			if (posSlash!=-1) Path = webServiceURL.substring(posSlash+1,webServiceURL.length());
			if (Path.endsWith("/")==true) Path = Path+"Service.asmx"; else Path =Path+"/Service.asmx";
			if (Path.startsWith("/")==false) Path = "/" + Path;
			int posColon = Domaine.indexOf(":");
			
			if (posColon!=-1) {
				try {
					// An unparsable port keeps 443 and leaves the ":..." in Domaine.
					Port = Integer.parseInt(Domaine.substring(posColon+1,Domaine.length()));
					Domaine = Domaine.substring(0,posColon);
				} catch (Exception e) { }
			}
		} 
		// http
		else if (webServiceURL.startsWith("http://")==true) {
			// Plain http passes the whole URL to the transport; only the "/Service.asmx" suffix is
			// added.
			if (webServiceURL.endsWith("/")==true) webServiceURL = webServiceURL+"Service.asmx"; else webServiceURL = webServiceURL+"/Service.asmx";
		} 
		// other
		else return null;
		 
		try {
			SoapObject request = new SoapObject("www.vendor.example/", serviceName); // web METHOD_NAME
            
            // request parameters
            PropertyInfo pi;
            // Obtention de l'ensemble des clés
            for(Map.Entry<String, Object> entry: parameters.entrySet()) {
            	pi = new PropertyInfo();
                // Every parameter is declared as a string, whatever the type of the map value.
                pi.type = PropertyInfo.STRING_CLASS;
                pi.setName(entry.getKey());
                pi.setValue(entry.getValue());
    		    // This namespace and the SOAPAction prefix must match the service's own namespace.
    		    pi.setNamespace("www.vendor.example/");
    		    request.addProperty(pi);
            }
          
            // SOAP 1.1
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            soapEnvelope.setOutputSoapObject(request);  // web METHOD_NAME

            // Get answer from "Service.asmx"
            if (webServiceURL.startsWith("https:")==true) {
	    		// webServiceURL was only extended above, so its scheme is still the one tested
	    		// there and exactly one branch runs.
	    		ExHttpsTransportSE androidHttpTransport = new ExHttpsTransportSE(Domaine,Port,Path,TIMEOUT);
	    		androidHttpTransport.call("www.vendor.example/"+serviceName, soapEnvelope); // web METHOD_NAME
            } else if (webServiceURL.startsWith("http:")==true) {
	            ExHttpTransportSE androidHttpTransport = new ExHttpTransportSE(webServiceURL,TIMEOUT);
	            androidHttpTransport.call("www.vendor.example/"+serviceName, soapEnvelope); // web METHOD_NAME
            }
            // The raw response is returned without a null check; the caller handles whatever
            // ksoap2 produced.
            return soapEnvelope.getResponse();
		}
		catch (Exception e) {
			// Rethrows unchanged, so network and SOAP faults reach the caller.
			throw e;
		}
	}
	
	/**
	 * Request the asmx web service and return the SOAP result
	 * @param serviceName : Service Name
	 * @param webServiceURL : webServiceURL
	 * @param parameters : map key->param/value->value
	 * @return : SOAP result.
	 * @throws Exception : Throw connexion problem
	 */
	public static SoapObject RequestSoapWebService(String serviceName, String webServiceURL, Map<String,Object> parameters) throws Exception {
		return RequestSoapWebService(serviceName, webServiceURL, parameters, false,TIMEOUT);
	}
		
	/**
	 * Request the asmx web service and return the SOAP result
	 * @param serviceName : Service Name
	 * @param webServiceURL : webServiceURL
	 * @param parameters : map key->param/value->value
	 * @return : SOAP result.
	 * @throws Exception : Throw connexion problem
	 */
	public static SoapObject RequestSoapWebService(String serviceName, String webServiceURL, Map<String,Object> parameters, boolean noResult, int timeout ) throws Exception {
		String Domaine = "";
		String Path = "";

		// Decode path information
		int Port=443;
		
		// https
		if (webServiceURL.startsWith("https://")==true) {
			int posSlash = webServiceURL.indexOf("/", 8);
			Domaine = webServiceURL.substring(8,(posSlash!=-1?posSlash:webServiceURL.length()));
			if (posSlash!=-1) Path = webServiceURL.substring(posSlash+1,webServiceURL.length());
			if (Path.endsWith("/")==true) Path = Path+"Service.asmx"; else Path =Path+"/Service.asmx";
			if (Path.startsWith("/")==false) Path = "/" + Path;
			int posColon = Domaine.indexOf(":");
			
			if (posColon!=-1) {
				try {
					Port = Integer.parseInt(Domaine.substring(posColon+1,Domaine.length()));
					Domaine = Domaine.substring(0,posColon);
				} catch (Exception e) { }
			}
		}  
		// http
		else if (webServiceURL.startsWith("http://")==true) {
			if (webServiceURL.endsWith("/")==true) webServiceURL = webServiceURL+"Service.asmx"; else webServiceURL = webServiceURL+"/Service.asmx";
		} // other
		else return null;
     
		try {
			SoapObject request = new SoapObject("www.vendor.example/", serviceName); // web METHOD_NAME

			// request parameters
			PropertyInfo pi;
            // Obtention de l'ensemble des clés
            for(Map.Entry<String, Object> entry: parameters.entrySet()) {
            	pi = new PropertyInfo();
                pi.type = PropertyInfo.STRING_CLASS;
                pi.setName(entry.getKey());
                pi.setValue(entry.getValue());
    		    pi.setNamespace("www.vendor.example/");
    		    request.addProperty(pi);
            } 

            // SOAP 1.1
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            soapEnvelope.setOutputSoapObject(request);  // web METHOD_NAME

            // Get answer from "Service.asmx"
            if (webServiceURL.startsWith("https:")==true) {
	    		ExHttpsTransportSE androidHttpTransport = new ExHttpsTransportSE(Domaine,Port,Path,timeout);
	    		// With noResult, the response path goes to the transport and no response object is
	    		// read afterwards.
	    		if (noResult)androidHttpTransport.setSOAPResponsePath(SoapHelper.SOAPResponsePath);
	    		androidHttpTransport.call("www.vendor.example/"+serviceName, soapEnvelope, noResult); // web METHOD_NAME SERVICE
            } else if (webServiceURL.startsWith("http:")==true) {
            	ExHttpTransportSE androidHttpTransport = new ExHttpTransportSE(webServiceURL,timeout);
            	if (noResult) androidHttpTransport.setSOAPResponsePath(SoapHelper.SOAPResponsePath);
	            androidHttpTransport.call("www.vendor.example/"+serviceName, soapEnvelope,noResult); // web METHOD_NAME SERVICE 
            }
            SoapObject resultSOAP = null;
            // With noResult the result is always null. Otherwise a null response becomes an
            // exception, and a non-object response fails the cast, so the caller gets a SoapObject
            // or a throw.
            if (noResult==false) resultSOAP = (SoapObject) soapEnvelope.getResponse();
            if ((noResult==false)&&(resultSOAP==null)) throw new Exception();
            return resultSOAP;
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Request the asmx web service and return the SOAP result
	 * @param serviceName : Service Name
	 * @param webServiceURL : webServiceURL
	 * @param parameters : map key->param/value->value
	 * @return : SOAP result.
	 * @throws Exception : Throw connexion problem
	 */
	public static SoapObject RequestSoapWebService(String serviceName, String webServiceURL, Map<String,Object> parameters, boolean noResult) throws Exception {
		return RequestSoapWebService(serviceName, webServiceURL, parameters, noResult,TIMEOUT);
	}
	/**
	 * Get string in SOAP response
	 * @param soap : soap response
	 * @param string_Element : element to conver
	 * @return result or "" if error
	 */
	public static String getString(SoapObject soap, String string_Element) {
		try {
			string_Element = soap.getProperty(string_Element).toString();
			// Any failure, such as a null soap or a missing property, yields "".
			if (string_Element.equals("anyType{}")==true) return "";
			return string_Element;
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Get int in SOAP response
	 * @param soap : soap response
	 * @param string_Element : element to conver
	 * @return result or -1 if error
	 */
	public static int getInt(SoapObject soap, String string_Element) {
		try {
			Object obj = soap.getProperty(string_Element);
			// An absent property and an unparsable value both give -1, the same as a real -1.
			if (obj == null) return -1;
			return Integer.parseInt(obj.toString());
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Get Double in SOAP response
	 * @param soap : soap response
	 * @param string_Element : element to conver
	 * @return result or -1 if error
	 */
	public static double getDouble(SoapObject soap, String string_Element) {
		try {
			Object obj = soap.getProperty(string_Element);
			if (obj == null) return -1;
			return Double.parseDouble(obj.toString());
		} catch (Exception e) {
			return -1;
		}
	}
}
