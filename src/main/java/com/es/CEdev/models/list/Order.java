/*
 * Holds one order as Gson maps it from JSON, including nested signature, branch, address, shipment
 * tracking, items and life cycle steps, and carries it between components as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel must move the fields in the same sequence. The helper
 * methods derive pickup and payment state: isReadyForPickup combines the ship method code test
 * with the last life cycle step, and isCashDue combines the two payment flags.
 */
package com.es.CEdev.models.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.docksidepickup.model.Dockside;
import com.es.CEdev.models.branch.Branch;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 
 * Order object containing relevant information regarding order details
 * 
 */
public class Order implements Parcelable{
	
	
	@SerializedName("po_number")
	@Expose
	public String poNumber;
	
	@SerializedName("job_name")
	@Expose
	public String jobName;
	
	@SerializedName("placed_date")
	@Expose
	public String placedDate;

	@SerializedName("create_date")
	@Expose
	public String createDate;
	
	@SerializedName("order_id")
	@Expose
	public String orderId;
	
	@SerializedName("original_order_number")
	@Expose
	public String originalOrderNumber;

	@SerializedName("ship_method_code")
	@Expose
	public String shipMethodCode;
	
	@SerializedName("fulfillment_status_code")
	@Expose
	public String fulfillmentStatusCode;
	
	@SerializedName("customer_order_status")
	@Expose
	public String customerOrderStatus;
	
	@SerializedName("customer_order_status_code")
	@Expose
	public String customerOrderStatusCode;

	@SerializedName("customer_order_pickup_status")
	@Expose
	public String customerOrderPickupStatus;
	
	@SerializedName("order_status_code")
	@Expose
	public String orderStatusCode;
	
	@SerializedName("pickup_date")
	@Expose
	public String pickupDate;
	
	@SerializedName("promise_date")
	@Expose
	public String promiseDate;
	
	@SerializedName("shipped_date")
	@Expose
	public String shippedDate;
	
	@SerializedName("branch_id")
	@Expose
	public String branchId;
	
	@SerializedName("branch_name")
	@Expose
	public String branchName;
	
	@SerializedName("customer_id")
	@Expose
	public Integer customerId;
	
	@SerializedName("customer_signature")
	@Expose
	public Signature customerSignature;
	
	@SerializedName("branch")
	public Branch branch;
	
	@SerializedName("shipto")
	@Expose
	public Address shipto;
	
	@SerializedName("ship_code_desc")
	@Expose
	public String shipCodeDesc;
	
	/**
	 * Gson builds Order through its implicit no-arg constructor, so initial values like this false
	 * and the empty lists below remain when the JSON lacks the key.
	 */
	@SerializedName("show_QR_quick_pickup")
	@Expose
	public Boolean showQrQuickPickup = false;
	
	@SerializedName("shipment_tracking")
	@Expose
	public Shipment shipmentTracking;
	
	@SerializedName("pod_order")
	@Expose
	public Boolean podOrder = false;

	@SerializedName("items")
	@Expose
	public ArrayList<OrderItem> items = new ArrayList<>();

	@SerializedName("life_cycle")
	@Expose
	public ArrayList<LifeCycleStep> lifeCycle = new ArrayList<>();

	@SerializedName("is_paid")
	@Expose
	public Boolean isPaid = false;

	@SerializedName("is_cash")
	@Expose
	public Boolean isCash = false;

	@SerializedName("dockside")
	@Expose
	public Dockside dockside;

	/**
	 * Marked transient, so Gson neither reads nor writes it; writeToParcel also leaves it out, so
	 * an unparceled Order has selected false.
	 */
	public transient boolean selected = false;

	@Override
	public int describeContents(){

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){

		// podOrder is written second, not in declaration order, and createFromParcel reads it
		// second as well; any field added here needs a read at the same position there.
		dest.writeValue(poNumber);
		dest.writeValue(podOrder);
		dest.writeValue(jobName);
		dest.writeValue(placedDate);
		dest.writeValue(createDate);
		dest.writeValue(orderId);
		dest.writeValue(originalOrderNumber);
		dest.writeValue(shipMethodCode);
		dest.writeValue(fulfillmentStatusCode);
		dest.writeValue(customerOrderStatus);
		dest.writeValue(customerOrderStatusCode);
		dest.writeValue(customerOrderPickupStatus);
		dest.writeValue(orderStatusCode);
		dest.writeValue(pickupDate);
		dest.writeValue(promiseDate);
		dest.writeValue(shippedDate);
		dest.writeValue(branchId);
		dest.writeValue(branchName);
		dest.writeValue(customerId);
		dest.writeValue(customerSignature);
		dest.writeValue(branch);
		dest.writeValue(shipto);
		dest.writeValue(shipCodeDesc);
		dest.writeValue(showQrQuickPickup);
		dest.writeValue(shipmentTracking);
		dest.writeValue(isPaid);
		dest.writeValue(isCash);
		// writeList writes the list size and then each element through writeValue, so each
		// OrderItem and LifeCycleStep is written through its own writeToParcel.
		dest.writeList(items);
		dest.writeList(lifeCycle);
	}

	public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>(){

		@SuppressWarnings({
				"unchecked"
		})
		public Order createFromParcel(Parcel in){

			// The new Order's field initializers make items and lifeCycle empty lists, which the
			// readList calls at the end fill in place.
			Order instance = new Order();
			instance.poNumber = ((String) in.readValue((String.class.getClassLoader())));
			instance.podOrder = ((Boolean) in.readValue((String.class.getClassLoader())));
			instance.jobName = ((String) in.readValue((String.class.getClassLoader())));
			instance.placedDate = ((String) in.readValue((String.class.getClassLoader())));
			instance.createDate = ((String) in.readValue((String.class.getClassLoader())));
			instance.orderId = ((String) in.readValue((String.class.getClassLoader())));
			instance.originalOrderNumber = ((String) in.readValue((String.class.getClassLoader())));
			instance.shipMethodCode = ((String) in.readValue((String.class.getClassLoader())));
			instance.fulfillmentStatusCode = ((String) in.readValue((String.class.getClassLoader())));
			instance.customerOrderStatus = ((String) in.readValue((String.class.getClassLoader())));
			instance.customerOrderStatusCode = ((String) in.readValue((String.class.getClassLoader())));
			instance.customerOrderPickupStatus = ((String) in.readValue((String.class.getClassLoader())));
			instance.orderStatusCode = ((String) in.readValue((String.class.getClassLoader())));
			instance.pickupDate = ((String) in.readValue((String.class.getClassLoader())));
			instance.promiseDate = ((String) in.readValue((String.class.getClassLoader())));
			instance.shippedDate = ((String) in.readValue((String.class.getClassLoader())));
			instance.branchId = ((String) in.readValue((String.class.getClassLoader())));
			instance.branchName = ((String) in.readValue((String.class.getClassLoader())));
			instance.customerId = ((Integer) in.readValue((String.class.getClassLoader())));
			// Nested Parcelable values are read with their own class's loader so that readValue
			// can resolve the class and its CREATOR.
			instance.customerSignature = ((Signature) in.readValue((Signature.class.getClassLoader())));
			instance.branch = ((Branch) in.readValue((Branch.class.getClassLoader())));
			instance.shipto = ((Address) in.readValue((Address.class.getClassLoader())));
			instance.shipCodeDesc = ((String) in.readValue((String.class.getClassLoader())));
			instance.showQrQuickPickup = ((Boolean) in.readValue((String.class.getClassLoader())));
			instance.shipmentTracking = ((Shipment) in.readValue((Shipment.class.getClassLoader())));
			instance.isPaid = ((Boolean) in.readValue((String.class.getClassLoader())));
			instance.isCash = ((Boolean) in.readValue((String.class.getClassLoader())));
			in.readList(instance.items, OrderItem.class.getClassLoader());
			in.readList(instance.lifeCycle, LifeCycleStep.class.getClassLoader());

			return instance;
		}

		public Order[] newArray(int size){
			return(new Order[size]);
		}

	};

	/**
	 * Takes the completed flag of the final step: with three steps it returns
	 * lifeCycle.get(2).completed; with no steps it returns false.
	 */
	public boolean isLastStepCompleted(){

		int lastIndex = lifeCycle.size();

		if(lastIndex > 0){
			return lifeCycle.get(lastIndex - 1).completed;
		}

		return false;

	}
	
	/**
	 * True when shipMethodCode is exactly "S", "O" or "D"; the comparison is case-sensitive, so
	 * "s" does not match.
	 */
	public boolean usesSpecialShipMethod(){
		return shipMethodCode.equals("S") || shipMethodCode.equals("O") || shipMethodCode.equals("D");
	}
	
	public boolean isNotSpecialShipMethod(){
		return !usesSpecialShipMethod();
	}

	/**
	 * An order whose code is "D" is never ready here, even with all steps completed; any other
	 * code is ready once the last step is completed.
	 */
	public boolean isReadyForPickup(){
		return isNotSpecialShipMethod() && isLastStepCompleted();
	}

	// Display name of the last completed life cycle step
	public String getCurrentStepDisplay(){

		String step = "";

		if(lifeCycle == null){

			return step;
		}

		// A later completed step overwrites an earlier one: steps A done, B done, C not done give
		// "B"; if no step is completed the result stays "".
		for(LifeCycleStep thisStep: lifeCycle){

			if(thisStep.completed)	step = thisStep.displayName;
		}

		return step;
	}

	/**
	 * True only for an unpaid cash order: isPaid false and isCash true.
	 */
	public boolean isCashDue(){
		return !isPaid && isCash;
	}

}
