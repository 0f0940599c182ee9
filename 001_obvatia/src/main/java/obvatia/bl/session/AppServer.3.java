package obvatia.bl.session;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDSystemSetting;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDTransactionType;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr
{
   /**
    * Validates the proposed password input.
    */
   public String validatePassword(String password_, String loginName_,
         int complexity_, int minLentgth_)
   {
      // Returns null when the password is accepted, otherwise a localized message naming the first
      // rule that failed.
      String errorMsg = null;
      // Complexity 1 checks only the minimum length, 2 applies the fixed strong rules, and any
      // other value accepts every password.
      switch (complexity_)
      {
      case 1:
         // A minimum length of zero or less turns the check off, so even a null password is
         // accepted then.
         if (minLentgth_ > 0 && (password_ == null || password_.length() < minLentgth_))
         {
            errorMsg = res.getString("validatePasswordMinLength1")+ " "+minLentgth_+" "+ res.getString("validatePasswordMinLength2");
         }
         break;
      case 2:
         // Level 2 ignores minLentgth_ and always requires at least 8 characters; a null or
         // shorter password gets the length message with 8 in it.
         if (password_!= null && password_.length()>=8)
         {
            boolean digits =false;
            boolean upperChars =false;
            boolean lowerChars =false;
            boolean alphabeth =false;
            for (int i=0;i<password_.length();i++)
            {
               char currentChar=password_.charAt(i);
               digits = digits || Character.isDigit(currentChar);
               upperChars = upperChars ||  Character.isUpperCase(currentChar);
               lowerChars = lowerChars ||  Character.isLowerCase(currentChar);
               // Any character that is not a digit counts here, including symbols. For example,
               // "Abcdefg1" passes both mixture checks, while "ABCDEFG1" fails the upper and lower
               // case check.
               alphabeth = alphabeth || (Character.isDigit(currentChar) == false);
            }
            // The checks run in a fixed order: case mix, then digits with other characters, then
            // the login name. Only the first failure is reported.
            if (upperChars == false || lowerChars== false)
            {
               errorMsg =  res.getString("validatePasswordUpperAndLowerChars");
               break;
            }
            // a good password must be a mixture of characters digits and alphabet characters
            if (alphabeth == false || digits == false)
            {
               errorMsg =  res.getString("validatePasswordDigitsAndAlpha");               
               break;
            }
         // The match ignores case, so the password "xJohn123" is rejected for the login "JOHN".
         if (password_.toLowerCase().indexOf(loginName_.toLowerCase()) >= 0)  
            {
               errorMsg =  res.getString("validatePasswordContainsUserName");
            }
         }
         else
         {
            errorMsg = res.getString("validatePasswordMinLength1") + " " + 8
                  + " " + res.getString("validatePasswordMinLength2");
         }
         break;
         
      default:
         errorMsg = null;
         break;
      }

      return errorMsg; 
   }

   // ******************************************************
   // private members
   // ******************************************************
   private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

   /**
    * Static, so this session is shared by every AppServer instance; all loaders open their
    * transactions with it.
    */
   private static transient Session serverSession = null;

   // the set of basic names of application users
   private Hashtable<Long, String> sysUsersInfo = null;

   // the set of application system settings (indexed by plant)
   private static Hashtable<Plant, Hashtable<String, SystemSettingMin>> systemSettingsHT = null;

   // the set of application system transaction types
   private Hashtable<Long, Long> transactionTypesHT = null;

   // the set of application status types (Level 1 hash table is indexed by status type,
   // Level 2 hash table is indexed by status code
   private Hashtable<String, Hashtable<String, Long>> statusesHT = null;

   // the set of application stays (Level 1 hash table is indexed by stay type,
   // Level 2 hash table is indexed by stay number
   private Hashtable<Integer, Hashtable<Integer, Long>> staysHT = null;

   // the set of automatic flags
   private Flag[] automticFlags = null;

   // ******************************************************
   // flags
   // ******************************************************
   private final transient Object flagSynchronizedSysUsersInfo = new Object();

   private final transient Object flagSynchronizedSystemSettingsHT = new Object();

   private final transient Object flagSynchronizedAutomticFlags = new Object();

   // ******************************************************
   // private members for data access objects
   // ******************************************************
   private transient IPDAutomaticFlag pdAutomaticFlag;
   private transient IPDLanguage pdLanguage;
   private transient IPDPlant pdPlant;
   private transient IPDStatus pdStatus;
   private transient IPDStay pdStay;
   private transient IPDSystemSetting pdSystemSetting;
   private transient IPDSysUserProfile pdSYSUser;
   private transient IPDTransactionType pdTransactionType;
   private transient IPDWorkstation pdWorkstation;

   /**
    * Compose the set of basic application users.<br>
    * A "basic application user" is a an object with only ID and Name set<br> 
    * from the SysUserProfile.<br> 
    */
   private void buildSysUsersInfoList() throws ServerArchipelException
   {
      // The database read happens outside the lock, so readers are blocked only for the swap of
      // the reference.
      Hashtable<Long, String> _sysUsersInfo = getSysUsersInfoList();
      synchronized (flagSynchronizedSysUsersInfo)
      {
         sysUsersInfo = _sysUsersInfo;
      }
   }

   /**
    * Get the collection of all the basic application users.<br>
    * a "basic application user" is a an object with only ID and Name set<br> 
    * from the SysUserProfile.<br> 
    */
   @SuppressWarnings("unchecked")
	private Hashtable<Long, String> getSysUsersInfoList() throws ServerArchipelException
   {
      Hashtable<Long, String> sysUsersInfoLocal = null;
      Transaction trans = null;

      try
      {
         trans = TransactionManager.getInstance().getTransaction(serverSession);
         ArrayList<SysUserProfile> c = pdSYSUser.getCollection(trans, null);

			Iterator<SysUserProfile> it = c.iterator();
         sysUsersInfoLocal = new Hashtable<Long, String>(c.size());
         while (it.hasNext())
         {
				SysUserProfile sysUserProfile = it.next();
            sysUsersInfoLocal.put(sysUserProfile.getID(), sysUserProfile.getName());
         }
      }
      catch (Exception ex)
      {
         // The original exception is not passed on; callers see only the localized load failure
         // message.
         throw new ServerArchipelException("", res.getString("msgFail_to_load_system"));
      }
      finally
      {
         // The transaction is released on both paths, including after a failure.
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }

      return sysUsersInfoLocal;
   }

   /**
    * Notify the server that the basic info for sysUser with sysUserID has been <br>
    * changed during the last client application session. The server will update <br>
    * the existing list.<br>
    */
   public void updateSysUsersInfo(long sysUserID_, SysUserProfile sysUserProfile_) throws ServerArchipelException
   {
      synchronized (flagSynchronizedSysUsersInfo)
      {
         // A null profile means the user was removed, so the entry is dropped.
         if (sysUserProfile_ == null)
         {
            sysUsersInfo.remove(sysUserID_);
         }
         else
         {
            if (sysUsersInfo.containsKey(sysUserID_))
            {
               sysUsersInfo.remove(sysUserID_);
            }

            // Hashtable.put replaces an existing value, so the earlier remove does not change the
            // result.
            sysUsersInfo.put(sysUserID_, sysUserProfile_.getName());
         }
      }
   }

   /**
    * Load the set of application system settings.<br>
    */
   public void buildSystemSettingsList() throws ServerArchipelException
   {
      synchronized (flagSynchronizedSystemSettingsHT)
      {
         // The whole table is replaced. If the load fails it becomes null, and later lookups log
         // and return null.
         systemSettingsHT = getSystemSettingsListFromDB();
      }
   }

   /**
    * Get the list of all system settings (for all plants).
    */
   public Hashtable<Plant, Hashtable<String, SystemSettingMin>> getSystemSettingsList() throws ServerArchipelException
   {
      doCheck();

      synchronized (flagSynchronizedSystemSettingsHT)
      {
         return systemSettingsHT;
      }
   }

   /**
    * Return the system setting object for a given plant and a given setting name.
    */
   private SystemSettingMin getSystemSetting(Plant plant_, String settingName_) throws ServerArchipelException
   {
      try
      {
         // There is no lock here; callers such as getSettingValue hold
         // flagSynchronizedSystemSettingsHT while this runs.
         if (systemSettingsHT == null)
         {
            ExceptionHandlerServer.addToLog(res.getString("msgSystem_settings_list"));
            // An unloaded table, a missing plant and a missing name all give null after a log
            // line, so callers cannot tell these cases apart.
            return null;
         }
         else
         {
            if (systemSettingsHT.containsKey(plant_) == false)
            {
               ExceptionHandlerServer.addToLog(res.getString("msgSystemSeting1")+" "+plant_.getCode());
               return null;
            }
            else
            {
               Hashtable<String, SystemSettingMin> systemSettingsPerPlantHT = systemSettingsHT.get(plant_);
               if (systemSettingsPerPlantHT.containsKey(settingName_) == false)
               {
                  ExceptionHandlerServer.addToLog(res.getString("msgSystem_setting")+ " " + settingName_ + 
                		  res.getString("msgfor_plant")+" " +plant_.getCode() + res.getString("msgdoesnotexist"));
                  return null;
               }
               else
               {
                  return systemSettingsPerPlantHT.get(settingName_);
               }
            }
         }
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e, res.getString("msgError_getting_system1") + " " + settingName_ +
        		 " " + res.getString("msgfor_plant")+ plant_.getCode(), null, Locale.getDefault());
      }

      return null;
   }

   /**
    * Return the value of the required system setting for a given plant<br> 
    * and a given setting name.<br> 
    * Return null, if the setting name was not loaded, or does not exists.<br> 
    */
   public Object getSettingValue(Plant plant_, String settingName_) throws ServerArchipelException
   {
      doCheck();

      // get the system settings collection
      synchronized (flagSynchronizedSystemSettingsHT)
      {
            // The lookup and the value read happen under one lock, so a concurrent reload cannot
            // swap the table between them.
            SystemSettingMin ssMin = getSystemSetting(plant_, settingName_);
            return ssMin != null ? ssMin.getValue() : null;
      }
   }

   /**
    * Get the list of all system settings for a given plant.<br> 
    */
   public Hashtable<String, SystemSettingMin> getSystemSettingsList(Plant plant_) throws ServerArchipelException
   {
      synchronized (flagSynchronizedSystemSettingsHT)
      {
         if (systemSettingsHT.containsKey(plant_) == false)
         {
            // A plant with no loaded settings is an error here, while getSettingValue only returns
            // null for the same case.
            throw new ServerArchipelException("System setting list for plant " + plant_.getCode() + " not loaded !", "");
         }
         else
         {
            return systemSettingsHT.get(plant_);
         }
      }
   }

   /**
    * Get the list of all system settings from the database. If an exception occurs, return <br>
    * null and log the error on the server.<br> 
    */
   public Hashtable<Plant, Hashtable<String, SystemSettingMin>> getSystemSettingsListFromDB() throws ServerArchipelException
   {
      Transaction trans = null;
      Hashtable<Plant, Hashtable<String, SystemSettingMin>> ht = null;

      try
      {
         trans = TransactionManager.getInstance().getTransaction(serverSession);
         ht = pdSystemSetting.getSystemSettingList(trans);
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
         // On failure this returns null instead of throwing; buildSystemSettingsList then stores
         // that null.
         ht = null;
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }

      return ht;
   }

   /**
    * Notify the server that a system setting has been <br>
    * changed during the last client application session. The server will update <br>
    * the existing list.<br>
    */
   public void updateSystemSettingsList(SystemSetting ss_) throws ServerArchipelException
   {
      doCheck();

      synchronized (flagSynchronizedSystemSettingsHT)
      {
         // A plant that has no entry yet gets a new per-plant table, so the first setting saved
         // for a plant creates it.
         Hashtable<String, SystemSettingMin> systemSettingsHTPerPlant = new Hashtable<String, SystemSettingMin>();

         if (systemSettingsHT.containsKey(ss_.getPlant()))
         {
            systemSettingsHTPerPlant = systemSettingsHT.get(ss_.getPlant());
            systemSettingsHT.remove(ss_.getPlant());
         }

         if (systemSettingsHTPerPlant.containsKey(ss_.getName()))
         {
            systemSettingsHTPerPlant.remove(ss_.getName());
         }

         // The stored entry is built from the client's SystemSetting and replaces any earlier
         // entry with the same name.
         systemSettingsHTPerPlant.put(ss_.getName(), new SystemSettingMin(ExceptionHandlerServer.getErrorLog(), ss_));
         systemSettingsHT.put(ss_.getPlant(), systemSettingsHTPerPlant);
      }
   }

   /**
    * Compose the set of application system transaction types.<br>
    */
   private void buildTransactionTypesList() throws ServerArchipelException
   {
      Transaction trans = null;

      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         transactionTypesHT = pdTransactionType.getInnitialCollection(trans);
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e, res.getString("msgTransaction_types"), null, Locale.getDefault());
         // On failure an empty table is kept instead of null, so lookups end in the "not defined"
         // path.
         transactionTypesHT = new Hashtable<Long, Long>(0);
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
   }

   /**
    * Get the transaction type ID for a given transaction type code.<br>
    */
   public long getTransactionTypeID(String code_, Locale locale_) throws ServerArchipelException
   {
      doCheck();

      try
      {
         // The code must be numeric because keys are Long. A non-numeric code or an unknown one
         // throws, is handled and gives -1.
         Long id = transactionTypesHT.get(Long.valueOf(code_));
         return id.longValue();
      }
      catch (Exception e)
      {
         // The message uses the caller's locale, not the server default used by the field bundle.
         ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale_);
         ExceptionHandlerServer.handle(e, res.getString("msgTransaction_Type") + " " + code_
               + " " + res.getString("msgnot_defined_"), null, locale_);
      }

      // -1 means the type was not found; it is reached only when the handler does not rethrow.
      return -1;
   }

   /**
    * Compose the set of application system status values.<br>
    */
   private void buildStatusesList() throws ServerArchipelException
   {
      Transaction trans = null;

      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         statusesHT = pdStatus.getInnitialCollection(trans);
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e, res.getString("msgStatus_collection_not"), null, Locale.getDefault());
         // As with transaction types, failure leaves an empty table so lookups report "not
         // defined".
         statusesHT = new Hashtable<String, Hashtable<String, Long>>(0);
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
   }

   /**
    * Get the status ID for a given status type and a status code.<br>
    */
   public long getStatusID(String statusType_, String statusCode_, Locale locale_) throws ServerArchipelException
   {
      doCheck();

      try
      {
         // An unknown status type gives a null inner table, and an unknown code gives a null id;
         // both throw into the catch and end as -1.
         Hashtable<String, Long> innerHT = statusesHT.get(statusType_);
         Long id = innerHT.get(statusCode_);
         return id.longValue();
      }
      catch (Exception e)
      {
         ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale_);
         ExceptionHandlerServer.handle(e, res.getString("msgStatus_type") + " " + statusType_
               + " "+ res.getString("_code")+" " + statusCode_  + " " + res.getString("msgnot_defined_"), null, locale_);
      }

      return -1;
   }

   /**
    * Compose the set of application system stays.<br>
    */
   private void buildStaysList() throws ServerArchipelException
   {
      Transaction trans = null;

      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         staysHT = pdStay.getInnitialCollection(trans);
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e, res.getString("msgStay_collection_not"), null, Locale.getDefault());
         // On failure an empty table is kept so that getStayID reports "not defined" instead of
         // failing on a null table.
         staysHT = new Hashtable<Integer, Hashtable<Integer, Long>>(0);
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
   }

   /**
    * Return the stay ID for a given stay type and a stay code (number).<br>
    */
   public long getStayID(int stayType_, int stayNr_, Locale locale_) throws ServerArchipelException
   {
      doCheck();

      try
      {
         // An unknown stay type or number makes a null dereference here and ends in the catch,
         // which returns -1.
         Hashtable<Integer, Long> innerHT = staysHT.get(Integer.valueOf(stayType_));
         Long id = innerHT.get(stayNr_);
         return id.longValue();
      }
      catch (Exception e)
      {
         ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale_);
         ExceptionHandlerServer.handle(e, res.getString("msgStay_type") + " " + stayType_ + " "+
        		 res.getString("_code")+" " + stayNr_  + " " +  res.getString("msgnot_defined_"), null, locale_);
      }

      return -1;
   }

   /**
    * Compose the set of automatic flags.
    */
   @SuppressWarnings("unchecked")
	private void buildAutoFlagsList() throws ServerArchipelException
   {
      ArrayList<AutomaticFlag> result = null;
      Transaction trans = null;

      try
      {
         trans = TransactionManager.getInstance().getTransaction(serverSession);
         SelectionCriteria sc = new SelectionCriteria();
         // The DAO reads only the rows matching this condition; the numeric operator codes are
         // passed as they are.
         sc.addCondition("plant", 13, null, 9);
         result = pdAutomaticFlag.getCollection(trans, sc);
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }

      // one slot per automatic flag type, indexed by flag ID - 1
      synchronized (flagSynchronizedAutomticFlags)
      {
         // The new array replaces the old one, so flags missing from the result do not keep their
         // earlier values.
         automticFlags = new Flag[25];

         for (int i = 0; i < 25; i++)
         {
            automticFlags[i] = null;
         }

         // An empty result leaves all 25 slots null, and getAutoFlag then returns null for every
         // type.
         if (result == null || result.size() == 0)
         {
            return;
         }

			Iterator<AutomaticFlag> it = result.iterator();
         while (it.hasNext())
         {
				AutomaticFlag autoFlag = it.next();
            // IDs above 25 have no slot and are skipped.
            if (autoFlag.getID() - 1 < 25)
            {
               automticFlags[(int) autoFlag.getID() - 1] = autoFlag.getFlag();
            }
         }
      }
   }

   /**
    * Return the automatic flag for a given flag type and plant.
    */
   public Flag getAutoFlag(int autoFlagType_, long plantID_) throws ServerArchipelException
   {
      // A null transaction makes the callee open and release its own server transaction.
      return getAutoFlag(null, autoFlagType_, plantID_);
   }
   
   /**
    * Return the plant for a given plant id, for login purpose.
    */
   public Plant getPlantInfoForLogin(long plantID_) throws ServerArchipelException
   {
      Transaction trans = null;
      // If the load fails, the returned Plant carries only the requested ID.
      Plant plant = new Plant(plantID_);
      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         this.pdPlant.load(trans, plant);
         return plant;         
      }
       catch (Exception ex)
      {
         ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
      return plant;
   }
   
      /**
    * Add a workstation for login purpose.
    */
   public long addWorkstationForLogin(Workstation obj_) throws ServerArchipelException
   {
      Transaction trans = null;
      // 0 is returned when creation fails and the handler does not rethrow.
      long id = 0;
      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         id =  this.pdWorkstation.create(trans, obj_);
         // Commit comes before the release in finally; a failure before the commit leaves the
         // change uncommitted.
         trans.commit();
         return id;
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
      return id; 
   }
   
      /**
    * Update the workstation information for login purpose.
    */
   public void updateWorkstationForLogin(Workstation obj_) throws ServerArchipelException
   {
      Transaction trans = null;
      
      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         this.pdWorkstation.store(trans, obj_);
         trans.commit();
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
     
   }
   /**
    * Return the workstation for a given workstation Code, for login purpose.
    */
   public Workstation getWsInfoForLogin(String code_, boolean searchSettingsByComputerName_) throws ServerArchipelException
   {
      Transaction trans = null;
      Workstation ws = null;
      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         // Null is returned if the lookup fails and the handler does not rethrow.
         ws = (Workstation)this.pdWorkstation.getWorkstation(trans, code_, searchSettingsByComputerName_);
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
      
      return ws; 
   }
   
   /**
    * Return the workstation for a given workstation Code, for login purpose.
    */
   public Workstation getWsInfoForLogin(String code_) throws ServerArchipelException
   {
      Transaction trans = null;
      Workstation ws = null;
      try
      {
         trans = TransactionManager.getInstance().getServerTransaction();
         // Same as the overload with searchSettingsByComputerName_ set to false.
         ws = (Workstation)this.pdWorkstation.getWorkstation(trans, code_, false);
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
      }
      finally
      {
         if (trans != null)
         {
            TransactionManager.getInstance().releaseTransaction(trans);
         }
      }
      
      return ws; 
   }


   /**
    * Return the automatic flag for a given flag type and plant.
    */
   public Flag getAutoFlag(Transaction trans_, int autoFlagType_, long plantID_) throws ServerArchipelException
   {
      doCheck();
      
      // The flag type is turned into an event name for the database lookup.
      String eventStr = AutomaticFlag.getEvent(autoFlagType_);
      
      
      boolean transCreated = false;
      Flag flag = null;
      // A plant ID of -1 skips the database and uses only the cached flags loaded at startup.
      if (plantID_ != -1)
      {
         if (trans_ == null)
         {
            // A transaction opened here is released here; a transaction passed in by the caller is
            // left open.
            trans_ = TransactionManager.getInstance().getServerTransaction();
            transCreated = true;
         }
         try
         {
            flag = (Flag)this.pdAutomaticFlag.getFlagForAutomaticFlag(trans_, eventStr, plantID_); 
         }
         catch (Exception e)
         {
            // Database errors are only logged, so the lookup falls back to the cached array.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
         }
         finally
         {
            if (trans_ != null && transCreated)
            {
               TransactionManager.getInstance().releaseTransaction(trans_);
            }
         }
        
         // A flag found for the plant takes precedence over the cached one for the same type.
         if (flag != null)
         {
            return flag;
         }
      }
         
      synchronized(flagSynchronizedAutomticFlags)
      {
         // The null check comes before the range check, so an out-of-range type returns null
         // instead of throwing while the cache is not loaded.
         if (automticFlags == null) return null;

         // Valid types are 1 to 25, and type n is stored at index n - 1.
         if (autoFlagType_ < 1 || autoFlagType_ > 25)
         {
            throw new IllegalArgumentException("Auto flag of type " + autoFlagType_ + " unknown !");
         }
         
         return automticFlags[autoFlagType_ - 1];
      }
   }

   /**
    * Update an auto flag on the server.<br>
    */
   public void updateAutoFlag(int autoFlagType_, Flag flag_)
   {
      synchronized(flagSynchronizedAutomticFlags)
      {
         // Updates made while the cache is not loaded are dropped without notice.
         if (automticFlags == null) return;

         if (autoFlagType_ < 1 || autoFlagType_ > 25)
         {
            throw new IllegalArgumentException("Auto flag of type " + autoFlagType_ + " unknown !");
         }

         automticFlags[autoFlagType_ - 1] = flag_;
      }
   }

      /**
    * Reset all item lists, like languages, system settings, etc.<br>
    */
   private void resetAppServerLists()
   {
      // init the language pd
      this.pdLanguage.reset();

      synchronized(flagSynchronizedSysUsersInfo)
      {
         // The users table is reset to an empty table, not null, so updateSysUsersInfo still works
         // after a reset.
         sysUsersInfo = new Hashtable<Long,String>();
      }
         synchronized(flagSynchronizedSystemSettingsHT)
      {
         // Settings become null, so lookups log and return null until buildSystemSettingsList runs
         // again.
         systemSettingsHT = null;
      }
         // These three are cleared without a lock; lookups done before the next build end in their
         // catch and return -1.
         transactionTypesHT = null;
      statusesHT = null;
      staysHT = null;

      synchronized(flagSynchronizedAutomticFlags)
      {
         automticFlags = null;
      }
  }

}
