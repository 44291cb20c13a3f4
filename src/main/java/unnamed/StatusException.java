package unnamed;

public final class StatusException extends Exception {
   /**
    * Both constructors replace this -1 default.
    */
   public int errorCode = -1;

   /**
    * The no-argument form yields code 900, whose message reports success.
    */
   private StatusException() {
      this.errorCode = 900;
   }

   StatusException(int errorCode) {
      this.errorCode = errorCode;
   }

   public final String getMessage() {
      // Codes 900 through 912 map to fixed texts that begin with the code itself; any other code
      // gives a null message.
      switch(this.errorCode) {
      case 900:
         return "900 Success";
      case 901:
         return "901 Insufficient Memory";
      case 902:
         return "902 User Cancelled";
      case 903:
         return "903 Loss of Service";
      case 904:
         return "904 JAR Size Mismatch";
      case 905:
         return "905 Attribute Mismatch";
      case 906:
         return "906 Invalid Descriptor";
      case 907:
         return "907 Invalid JAR";
      case 908:
         return "908 Incompatible Configuration or Profile";
      case 909:
         return "909 Application Authentication Failure";
      case 910:
         return "910 Application Authorization Failure";
      case 911:
         return "911 Push registration failure";
      case 912:
         return "912 Deletion Notification";
      default:
         return null;
      }
   }
}
