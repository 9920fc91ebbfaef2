/*
 * Serializes a table of TLV elements into one byte array. Each value is either a TlvElement or a
 * Vector of them. toBytes copies the values, sorts them by each entry's order field, writes every
 * element's bytes in turn, and ends with the byte 3. Sorting is needed because Hashtable iteration
 * order is arbitrary.
 */
package com.pelrinex.android.encoding;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class EncodableTable extends Hashtable {
  
  /**
   * Bubble sort that repeats full passes until a pass makes no swap. For example, orders [3,1,2]
   * become [1,2,3] after the first pass, and a second pass confirms the result. A Vector is placed
   * by the order of its first element.
   */
  protected static void sortByOrder(Vector parts) {
    boolean sorted = false;
    
    while (!sorted) {
      sorted = true;
      int size = parts.size();
      
      for (int j = 0; j < size - 1; j++) {
        Object one = parts.get(j);
        Object two = parts.get(j + 1);
        
        TlvElement oneElement;
        if (one instanceof Vector) {
          oneElement = (TlvElement)((Vector)one).get(0);
        } else {
          oneElement = (TlvElement)one;
        }
        TlvElement twoElement;
        if (two instanceof Vector) {
          twoElement = (TlvElement)((Vector)two).get(0);
        } else {
          twoElement = (TlvElement)two;
        }

          // A pair where either side has no element is left in place and never compared.
          if (oneElement == null || twoElement == null) continue;

          // compare based on order(Type)
          if (oneElement.order > twoElement.order) {
              // switch
              parts.set(j, two);
              parts.set(j+ 1, one);
              sorted = false;
          }
      }     
    }  
  }
  
  /**
   * Elements inside a Vector keep their own order, and the whole group is written where its first
   * element sorts.
   */
  public byte [] toBytes() throws EncodingException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Iterator iterator = values().iterator();
    
    // copy all the TLVs values into a Vector
    Vector valueElements = new Vector();
    while (iterator.hasNext()) {
      valueElements.add(iterator.next());
    }
    
    // sort the elements based on the order
    sortByOrder(valueElements);
    
    // convert each object into a byte array and add to the output stream
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      for (int j = 0, s = valueElements.size(); j < s; j++) {
        Object o = valueElements.get(j);
        if (o != null && o instanceof Vector) {
          for (int x = 0, c = ((Vector)o).size(); x < c; x++) {
            dos.write(((TlvElement)((Vector)o).get(x)).toBytes());
          }
        } else {
            dos.write(((TlvElement)o).toBytes());
        }
      }
      
      // end marker
      dos.write(3);
      dos.flush();
      // Closing has no effect on the underlying ByteArrayOutputStream, so toByteArray still
      // returns the full output.
      dos.close();
    } catch (IOException e) {
      e.printStackTrace();
      // Only the message of the IOException is carried into the EncodingException.
      throw new EncodingException(e.getMessage());
    }

    return baos.toByteArray();
  }
}
