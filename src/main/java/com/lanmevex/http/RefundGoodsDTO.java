/*
 * Holds one line of goods in a refund: ids, name, quantity and three prices, plus an image URL and
 * a Drawable for display. clone4Server derives a new record with a quantity chosen by the caller.
 */
package com.lanmevex.http;

import android.graphics.drawable.Drawable;

import com.common.DataInfo;

public class RefundGoodsDTO extends DataInfo
{
    private double actualPrice;

    private String goodsId;

    private String goodsName;

    private int quantity;

    private double originalPrice;

    private double refundPrice;
    
    private String mallCommodityId;
    
    /**
     * Set only through setImgDrawable; nothing here loads it from image.
     */
    private Drawable imgDrawable;
    
    private String image;

    public double getActualPrice()
    {
        return actualPrice;
    }

    public void setActualPrice(double actualPrice)
    {
        this.actualPrice = actualPrice;
    }

    public String getMallCommodityId()
    {
        return mallCommodityId;
    }

    public void setMallCommodityId(String mallCommodityId)
    {
        this.mallCommodityId = mallCommodityId;
    }

    public String getGoodsId()
    {
        return goodsId;
    }

    public void setGoodsId(String goodsId)
    {
        this.goodsId = goodsId;
    }

    public String getGoodsName()
    {
        return goodsName;
    }

    public void setGoodsName(String goodsName)
    {
        this.goodsName = goodsName;
    }

    public int getQuantity()
    {
        return quantity;
    }

    public void setQuantity(int quantity)
    {
        this.quantity = quantity;
    }

    public double getOriginalPrice()
    {
        return originalPrice;
    }

    public void setOriginalPrice(double originalPrice)
    {
        this.originalPrice = originalPrice;
    }

    public double getRefundPrice() 
    {
        return refundPrice;
    }

    public void setRefundPrice(double refundPrice) 
    {
        this.refundPrice = refundPrice;
    }

    public String getImage() 
    {
        return image;
    }
    
    public void setImage(String image) 
    {
        this.image = image;
    }
    
    /**
     * Copies the ids, name and three prices into a new record and sets the given quantity instead
     * of this record's own. A line with quantity 5 cloned with 2 gives a record of 2 at the same
     * prices. image and imgDrawable are not copied, so the copy holds plain values only.
     */
    public RefundGoodsDTO clone4Server(int quantity)
    {
        RefundGoodsDTO refundGoodsDTO = new RefundGoodsDTO();
        refundGoodsDTO.setActualPrice(getActualPrice());
        refundGoodsDTO.setGoodsId(getGoodsId());
        refundGoodsDTO.setGoodsName(getGoodsName());
        refundGoodsDTO.setMallCommodityId(getMallCommodityId());
        refundGoodsDTO.setRefundPrice(getRefundPrice());
        refundGoodsDTO.setOriginalPrice(getOriginalPrice());
        
        refundGoodsDTO.setQuantity(quantity);
        
        return refundGoodsDTO;
    }

    public Drawable getImgDrawable() 
    {
        return imgDrawable;
    }

    public void setImgDrawable(Drawable imgDrawable) 
    {
        this.imgDrawable = imgDrawable;
    }
}
