/*
 * Defines a binder interface for controlling device lights by id, plus the binder code that
 * carries its calls between processes. A client calls a Proxy method, which writes the interface
 * token and arguments into a Parcel, sends them with a transaction code, and reads back any
 * exception and the result. On the service side, Stub.onTransact matches the code, checks the
 * token, and reads the arguments in the same order. It then calls the abstract method that a
 * subclass implements and writes the reply. Each code and argument order must agree between Proxy
 * and onTransact.
 */
package android.hardware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ILightsManager
  extends IInterface
{
  public abstract void clearLight(int lightId)
    throws RemoteException;
  
  public abstract void closeLight(int lightId)
    throws RemoteException;
  
  public abstract List<String> getLightData(int lightId)
    throws RemoteException;
  
  public abstract boolean isLightOn(int lightId)
    throws RemoteException;
  
  public abstract void setLight(int lightId, int color, int flashMode, int option)
    throws RemoteException;
  
  public abstract int startLedLight(int lightId, int color, int flashMode, int option)
    throws RemoteException;
  
  public abstract int startLight(int lightId, int color, int flashMode)
    throws RemoteException;
  
  public abstract void updateLight(int lightId)
    throws RemoteException;
  
  /**
   * Base for the service-side implementation: a subclass supplies the eight light methods, and
   * this class decodes incoming transactions into calls on them.
   */
  public static abstract class Stub
    extends Binder
    implements ILightsManager
  {
    private static final String DESCRIPTOR = "android.hardware.ILightsManager";
    /**
     * Codes used on the wire; the Proxy passes the same numbers as literals, so changing one here
     * means changing the matching Proxy call too.
     */
    static final int TRANSACTION_clearLight = 2;
    static final int TRANSACTION_closeLight = 6;
    static final int TRANSACTION_getLightData = 3;
    static final int TRANSACTION_isLightOn = 8;
    static final int TRANSACTION_setLight = 7;
    static final int TRANSACTION_startLedLight = 5;
    static final int TRANSACTION_startLight = 4;
    static final int TRANSACTION_updateLight = 1;
    
    public Stub()
    {
      // Registering this object under the descriptor lets queryLocalInterface in asInterface find
      // it when caller and service share a process.
      attachInterface(this, "android.hardware.ILightsManager");
    }
    
    /**
     * Returns null for a null binder, and the object itself when the binder is local. Otherwise it
     * returns a Proxy that marshals every call through transact.
     */
    public static ILightsManager asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("android.hardware.ILightsManager");
      if ((localInterface != null) && ((localInterface instanceof ILightsManager))) {
        return (ILightsManager)localInterface;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Returns true when the code was handled here; codes not matched below are passed on to
     * Binder.onTransact.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // INTERFACE_TRANSACTION ('_NTF') answers with the descriptor
      if (code == 1598968902)
      {
        reply.writeString("android.hardware.ILightsManager");
        return true;
      }
      // Each case calls enforceInterface first, which throws if the caller wrote a different
      // token, then reads the arguments. writeNoException must come before any result, because the
      // Proxy calls readException before it reads the result.
      switch (code)
      {
      case TRANSACTION_updateLight: 
        data.enforceInterface("android.hardware.ILightsManager");
        updateLight(data.readInt());
        reply.writeNoException();
        return true;
      case TRANSACTION_clearLight: 
        data.enforceInterface("android.hardware.ILightsManager");
        clearLight(data.readInt());
        reply.writeNoException();
        return true;
      case TRANSACTION_getLightData: 
      {
        data.enforceInterface("android.hardware.ILightsManager");
        List<String> lightData = getLightData(data.readInt());
        reply.writeNoException();
        reply.writeStringList(lightData);
        return true;
      }
      case TRANSACTION_startLight: 
      {
        data.enforceInterface("android.hardware.ILightsManager");
        // Java evaluates arguments left to right, so the three readInt calls yield lightId, color
        // and flashMode in the order the Proxy wrote them.
        int result = startLight(data.readInt(), data.readInt(), data.readInt());
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_startLedLight: 
      {
        data.enforceInterface("android.hardware.ILightsManager");
        int result = startLedLight(data.readInt(), data.readInt(), data.readInt(), data.readInt());
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_closeLight: 
        data.enforceInterface("android.hardware.ILightsManager");
        closeLight(data.readInt());
        reply.writeNoException();
        return true;
      case TRANSACTION_setLight: 
        data.enforceInterface("android.hardware.ILightsManager");
        setLight(data.readInt(), data.readInt(), data.readInt(), data.readInt());
        reply.writeNoException();
        return true;
      case TRANSACTION_isLightOn: 
      {
        data.enforceInterface("android.hardware.ILightsManager");
        // The boolean travels as int 1 or 0, and the Proxy's readInt() != 0 turns it back into a
        // boolean.
        int lightOn = isLightOn(data.readInt()) ? 1 : 0;
        reply.writeNoException();
        reply.writeInt(lightOn);
        return true;
      }
      default: 
        return super.onTransact(code, data, reply, flags);
      }
    }
    
    /**
     * Client-side object that forwards each method to the remote binder; mRemote is its only
     * state.
     */
    private static class Proxy
      implements ILightsManager
    {
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public void clearLight(int lightId)
        throws RemoteException
      {
        // Both parcels come from Parcel's pool and are handed back with recycle in finally, so
        // they are released even when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("android.hardware.ILightsManager");
          data.writeInt(lightId);
          // Flags 0 makes this a two-way call that blocks until the service has written the reply.
          this.mRemote.transact(2, data, reply, 0);
          // Rethrows on this side an exception that the service recorded in the reply; otherwise
          // it consumes the no-exception marker.
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void closeLight(int lightId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("android.hardware.ILightsManager");
          data.writeInt(lightId);
          // Code 6 is TRANSACTION_closeLight.
          this.mRemote.transact(6, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Not declared in ILightsManager; it returns the same descriptor the Stub checks.
       */
      public String getInterfaceDescriptor()
      {
        return "android.hardware.ILightsManager";
      }
      
      public List<String> getLightData(int lightId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("android.hardware.ILightsManager");
          data.writeInt(lightId);
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          // Reads the list that writeStringList wrote in onTransact; a null list on the service
          // side comes back as null.
          return reply.createStringArrayList();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isLightOn(int lightId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("android.hardware.ILightsManager");
          data.writeInt(lightId);
          this.mRemote.transact(8, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setLight(int lightId, int color, int flashMode, int option)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("android.hardware.ILightsManager");
          data.writeInt(lightId);
          data.writeInt(color);
          data.writeInt(flashMode);
          data.writeInt(option);
          // Code 7 is TRANSACTION_setLight; the four ints are written in parameter order to match
          // the reads in onTransact.
          this.mRemote.transact(7, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int startLedLight(int lightId, int color, int flashMode, int option)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("android.hardware.ILightsManager");
          data.writeInt(lightId);
          data.writeInt(color);
          data.writeInt(flashMode);
          data.writeInt(option);
          this.mRemote.transact(5, data, reply, 0);
          reply.readException();
          // The int result is read only after readException, matching the reply layout written in
          // onTransact.
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int startLight(int lightId, int color, int flashMode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("android.hardware.ILightsManager");
          data.writeInt(lightId);
          data.writeInt(color);
          data.writeInt(flashMode);
          this.mRemote.transact(4, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void updateLight(int lightId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("android.hardware.ILightsManager");
          data.writeInt(lightId);
          // Code 1 is TRANSACTION_updateLight, the first case in onTransact's switch.
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
