/*
 * Backs a list view of addresses in which one row view carries two address cards. A row at an even
 * position shows that address and the next one, and a row at an odd position hides both cards, so
 * each pair appears once. Subclasses receive edit and delete taps through the two abstract hooks.
 * The edit hook gets only the id, which getAddressById can turn back into a bean. The address list
 * is kept by reference and replaced wholesale by setAddresses or updateAddresses, each of which
 * triggers a redraw.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.AddressBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AddressAdapter extends BaseAdapter {

    public Context context;

    List<Map<String, AddressBean>> addressGroups = new ArrayList<>();

    /**
     * Held by reference, so the count and every bind read whatever list was last passed in; the
     * constructor, setAddresses and updateAddresses all swap it.
     */
    private List<AddressBean> addresses = new ArrayList<>();

    public AddressAdapter(Context context, List<AddressBean> addresses) {
        this.context = context;
        this.addresses = addresses;
    }

    /**
     * Linear scan that returns the first bean whose id matches, or null when none does, for
     * example after the list has been replaced without that address.
     */
    public AddressBean getAddressById(int id) {
        for (AddressBean addressBean : addresses) {
            if (addressBean.getId() == id) {
                return addressBean;
            }
        }
        return null;
    }

    public void setAddresses(List<AddressBean> addresses) {
        this.addresses = addresses;
        notifyDataSetChanged();
    }

    /**
     * Same effect as setAddresses: the reference is swapped and the list view rebinds its visible
     * rows.
     */
    public void updateAddresses(List<AddressBean> allAddresses) {
        addresses = allAddresses;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count is the number of addresses, not pairs, so getView runs for odd positions too
        // and must hide their cards.
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AddressViewHolder holder = null;
        View layout = null;
        // A fresh row inflates the two-card layout and caches its views in a holder tag. A
        // recycled row reuses that holder, so every field below must be set again on each bind.
        if (convertView == null) {
            holder = new AddressViewHolder();
            layout = View.inflate(context, R.layout.item_receipt1, null);

            holder.nameView = (TextView) layout.findViewById(R.id.tv__name);
            holder.phoneView = (TextView) layout.findViewById(R.id.tv__phone_number);
            holder.addressView = (TextView) layout.findViewById(R.id.tv_address);
            holder.deleteButton = (ImageButton) layout.findViewById(R.id.ibtn_delete);
            holder.editButton = (ImageButton) layout.findViewById(R.id.ibtn_edit);

            holder.secondNameView = (TextView) layout.findViewById(R.id.tv__name1);
            holder.secondPhoneView = (TextView) layout.findViewById(R.id.tv__phone_number1);
            holder.secondAddressView = (TextView) layout.findViewById(R.id.tv_address1);
            holder.secondDeleteButton = (ImageButton) layout.findViewById(R.id.ibtn_delete1);
            holder.secondEditButton = (ImageButton) layout.findViewById(R.id.ibtn_edit1);

            holder.secondRow = (RelativeLayout) layout.findViewById(R.id.rl_address2);
            holder.firstRow = (RelativeLayout) layout.findViewById(R.id.rl_address1);

            layout.setTag(holder);
        } else {
            holder = (AddressViewHolder) convertView.getTag();
            layout = convertView;
        }
        // Pairing by parity, with 5 addresses: position 0 shows items 0 and 1, and position 2
        // shows 2 and 3. Position 4 shows item 4 with its second card invisible, and positions 1
        // and 3 collapse.
        if (position % 2 == 0) {
            holder.firstRow.setVisibility(View.VISIBLE);
            final AddressBean addressBean = addresses.get(position);
            //is default address
            if (addressBean.getIsDefault() == 0) {
                holder.addressView.setText(context.getString(R.string.defalut_address) + addressBean.getProvince() +
                        addressBean.getCity()
                        + addressBean.getCounty() +
                        addressBean.getAddress());
            } else {
                holder.addressView.setText(addressBean.getProvince() +
                        addressBean.getCity()
                        + addressBean.getCounty() +
                        addressBean.getAddress());
            }

            holder.nameView.setText(addressBean.getReceiptName());
            holder.phoneView.setText(addressBean.getReceiptPhone());
            // Listeners are reattached on every bind so a recycled row never acts on the bean it
            // showed before.
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddressEdit(addressBean.getId());
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddressDelete(addressBean);
                }
            });
            // The partner card is filled only if position + 1 is still inside the list; otherwise
            // it turns invisible, which keeps its space in the layout, unlike GONE.
            if (addresses.size() > position + 1) {
                holder.secondRow.setVisibility(View.VISIBLE);
                final AddressBean addressBean1 = addresses.get(position + 1);
                if (addressBean1 == null) {
                    holder.secondRow.setVisibility(View.INVISIBLE);
                } else {
                    //is default address
                    if (addressBean1.getIsDefault() == 0) {
                        holder.secondAddressView.setText(context.getString(R.string.defalut_address) + addressBean1.getProvince() +
                                addressBean1.getCity()
                                + addressBean1.getCounty() +
                                addressBean1.getAddress());
                    } else {
                        holder.secondAddressView.setText(addressBean1.getProvince() +
                                addressBean1.getCity()
                                + addressBean1.getCounty() +
                                addressBean1.getAddress());
                    }

                    holder.secondNameView.setText(addressBean1.getReceiptName());
                    holder.secondPhoneView.setText(addressBean1.getReceiptPhone());
                    holder.secondEditButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAddressEdit(addressBean1.getId());
                        }
                    });

                    holder.secondDeleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAddressDelete(addressBean1);
                        }
                    });
                }
            } else {
                holder.secondRow.setVisibility(View.INVISIBLE);
            }
        } else {
            // GONE on both cards leaves the odd-position row with no visible content, since its
            // address is already drawn as the even row's second card.
            holder.firstRow.setVisibility(View.GONE);
            holder.secondRow.setVisibility(View.GONE);
        }
        return layout;
    }


    class AddressViewHolder {

        TextView nameView,
                phoneView,
                addressView,
                secondPhoneView,
                secondNameView,
                secondAddressView;

        ImageButton deleteButton,
                editButton,
                secondDeleteButton,
                secondEditButton;

        RelativeLayout secondRow, firstRow;
    }

    /**
     * Receives the whole bean of the card whose delete button was tapped, from either the first or
     * the second card.
     */
    protected abstract void onAddressDelete(AddressBean addressBean);

    /**
     * Receives only the id of the tapped card's address.
     */
    protected abstract void onAddressEdit(int id);

}
