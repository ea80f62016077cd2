package com.ibm.xml.policy.xacl;

/**
 * Checked exception that carries a numeric code and a message built from that code plus
 * caller-supplied detail. Codes are grouped by hundreds: 1xx status and dates, 2xx object
 * selection, 3xx conditions, 4xx functions and predicates, 5xx provisional actions, 6xx requests
 * and the decision algorithm, 7xx write, create and delete actions.
 */
public class XaclException extends java.lang.Exception
{
    /**
     * Definitions of error codes
     */
    public static final int DECISION_NOT_FOUND = 104;                   // Decisions are missing in the decision list in status.

    public static final int DATE_FORMAT_ERROR = 106;                    // The date format is wrong in the condition in xacl and status.

    /**
     * Callers compare getCode against these constants, so changing a value changes which errors
     * they recognize.
     */
    public static final int NODE_NOT_FOUND = 201;                       // The whole node described in xacl is not found
    public static final int NODE_IS_NOT_UNIQUE = 202;                   // The corresponding nodes are not unique.

    public static final int REQUESTED_OBJECT_IS_NULL = 204;             // The requested object is null
    public static final int REQUESTED_OBJECT_IS_NOT_UNIQUE = 205;       // The requested object is not unique.
    public static final int REQUESTED_OBJECT_IS_NOT_ELEMENT = 206;      // The requested object is not an element.
    public static final int REQUESTED_OBJECT_IS_UNSUPPORTED = 207;      // The requested object is neither an element nor an attribute node.
    public static final int REQUESTED_OBJECT_IS_XMLNS = 208;            // The requested object must not be an "xmlns" attribute.

    public static final int OBJECT_IS_NOT_ELEMENT = 209;                // An object in xacl is not an element.
    public static final int OBJECT_IS_UNSUPPORTED = 210;                // An object in xacl is neither an element nor an attribute node.
    public static final int OBJECT_IS_XMLNS = 211;                      // An object in xacl must not be an "xmlns" attribute.

    public static final int ACTION_REPEATED = 212;                      // A same action is repeated in an acl.

    public static final int CONDITION_LOGIC_ERROR = 301;                // The condition is logically wrong.

    public static final int FUNCTION_ERROR = 401;                       // The function is applied to a different-type operand. string-length(d) where d is date.
    public static final int PREDICATE_ERROR = 402;                      // String-equal is used for comparing date.
    public static final int UNSUPPORTED_FUNCTION = 403;                 // The specified function is not supported.
    public static final int UNSUPPORTED_PREDICATE = 404;                // The specified predicate is not supported.
    public static final int UNSUPPORTED_OPERATION = 405;                // The specified operation is not supported.
    public static final int PARAMETER_NOT_FOUND = 406;                  // Failed to get the parameter(s) of functions.

    public static final int PROVISIONAL_ACTION_ERROR = 501;             // An provisional action error occurs.
    public static final int UNSUPPORTED_PROVISIONAL_ACTION = 502;       // The specified provisional action is not supported.

    public static final int REQUESTED_ACTION_IS_NULL = 604;             // Not specified an action

    public static final int FAILED_TO_MAKE_XPATH = 605;                 // Failed to generate an xpath expression

    //Additional codes for the access decision algorithm
    public static final int CONFLICT_RESOLUTION_POLICY_ERROR = 607;     // The conflict resolution policy is "error".
    public static final int DEFAULT_POLICY_ERROR = 608;                 // The default policy is "error".
    /**
     * This code has no case in the constructor switch, so its message is null.
     */
    public static final int DEFAULT_POLICY_NONE = 609;                  // The default policy is "none".

    public static final int DELETE_PARAMETER_IS_NULL = 701;             // Delete parameter is null.
    public static final int CREATE_PARAMETER_IS_NULL = 702;             // Create parameter is null.
    public static final int WRITE_PARAMETER_IS_NULL = 703;              // Write parameter is null.

    public static final int FAILED_TO_REMOVE_ATTRIBUTE = 705;           // failed to remove an attribute.

    // The info string is stored as well as the error code integer.
    private int m_Code;
    /**
     * m_AdditionalInfo keeps the raw caller text. m_Info is the composed message returned by
     * getMessage.
     */
    private String m_AdditionalInfo, m_Info;

    public XaclException(int code, String info) {
        // The detail text is appended after a space, so a null info shows up as the word "null" in
        // the message.
        m_Code = code;
        m_AdditionalInfo = info;
        // Throwable is never given a message, so getMessage below is the only source of text,
        // including for toString and printStackTrace.
        switch(code) {
            case DECISION_NOT_FOUND:
                m_Info = "Decision not found "+ m_AdditionalInfo;
                break;
            case DATE_FORMAT_ERROR:
                m_Info = "The date format is WRONG "+ m_AdditionalInfo;
                break;
            case NODE_NOT_FOUND:
                m_Info = "Node not found " + m_AdditionalInfo;
                break;
            case NODE_IS_NOT_UNIQUE:
                m_Info = "Node is not unique " +m_AdditionalInfo;
                break;
            case REQUESTED_OBJECT_IS_NULL:
                m_Info = "The requested object is null "+ m_AdditionalInfo;
                break;
            case REQUESTED_OBJECT_IS_NOT_UNIQUE:
                m_Info = "The requested object is not unique "+ m_AdditionalInfo;
                break;
            case REQUESTED_OBJECT_IS_NOT_ELEMENT:
                m_Info = "The requested object must be an element "+ m_AdditionalInfo;
                break;
            case REQUESTED_OBJECT_IS_UNSUPPORTED:
                m_Info = "The requested object must be either an element or an attribute node "+ m_AdditionalInfo;
                break;
            case REQUESTED_OBJECT_IS_XMLNS:
                m_Info = "The requested object must not be an \"xmlns\" attribute "+ m_AdditionalInfo;
                break;
            case OBJECT_IS_NOT_ELEMENT:
                m_Info = "Object in xacl must be an element "+ m_AdditionalInfo;
                break;
            case OBJECT_IS_UNSUPPORTED:
                m_Info = "Object in xacl must be either an element or an attribute node "+ m_AdditionalInfo;
                break;
            case OBJECT_IS_XMLNS:
                m_Info = "Object in xacl must not be an \"xmlns\" attribute "+ m_AdditionalInfo;
                break;
            case ACTION_REPEATED:
                // This code and the two policy-error codes below ignore the info argument, so
                // caller detail is lost from the message.
                m_Info = "The same action name appeared twice in an acl.";
                break;
            case CONDITION_LOGIC_ERROR:
                m_Info = "The condition is logically wrong "+ m_AdditionalInfo;
                break;
            case FUNCTION_ERROR:
                m_Info = "A function error is found "+ m_AdditionalInfo;
                break;
            case PREDICATE_ERROR:
                m_Info = "A predicate error is found "+ m_AdditionalInfo;
                break;
            case UNSUPPORTED_FUNCTION:
                m_Info = "An unsupported function is found "+ m_AdditionalInfo;
                break;
            case UNSUPPORTED_PREDICATE:
                m_Info = "An unsupported predicate is found "+ m_AdditionalInfo;
                break;
            case UNSUPPORTED_OPERATION:
                m_Info = "An unsupported operation is found "+ m_AdditionalInfo;
                break;
            case PARAMETER_NOT_FOUND:
                m_Info = "Parameter not found "+ m_AdditionalInfo;
                break;
            case PROVISIONAL_ACTION_ERROR:
                m_Info = "A provisional action error is found "+ m_AdditionalInfo;
                break;
            case UNSUPPORTED_PROVISIONAL_ACTION:
                m_Info = "An unsupported provisional action is found "+ m_AdditionalInfo;
                break;
            case REQUESTED_ACTION_IS_NULL:
                m_Info = "Action is not specified in the access request "+ m_AdditionalInfo;
                break;
            case FAILED_TO_MAKE_XPATH:
                m_Info = "Failed to make an XPath expression " + m_AdditionalInfo;
                break;
            case CONFLICT_RESOLUTION_POLICY_ERROR:
                m_Info = "The conflict resolution policy is \"error\"";
                break;
            case DEFAULT_POLICY_ERROR:
                m_Info = "The default policy is \"error\"";
                break;
            case DELETE_PARAMETER_IS_NULL:
                m_Info = "The parameter of the delete action is null "+ m_AdditionalInfo;
                break;
            case CREATE_PARAMETER_IS_NULL:
                m_Info = "The parameter of the create action is null "+ m_AdditionalInfo;
                break;
            case WRITE_PARAMETER_IS_NULL:
                m_Info = "The parameter of the write action is null "+ m_AdditionalInfo;
                break;
            case FAILED_TO_REMOVE_ATTRIBUTE:
                m_Info = "Failed to remove an attribute "+ m_AdditionalInfo;
                break;
            // Codes without a case leave m_Info null, so getMessage returns null and only getCode
            // identifies the error.
            default:
        }
    }

    /**
     * The code stays stable for programmatic checks, while the message text varies with the
     * caller's detail.
     */
    public int
    getCode()
    {
        return m_Code;
    }

    /**
     * This overrides Throwable.getMessage to return the composed text rather than the raw info
     * passed to the constructor.
     */
    public String
    getMessage()
    {
        return m_Info;
    }
}
