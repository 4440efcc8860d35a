/*
 * Interface whose default methods pull a product id out of several product-related models.
 * Implementers inherit all of the overloads as they are. The compiler picks an overload by the
 * declared type of the argument.
 */
package com.es.CEdev.utils

import com.es.CEdev.models.parts.PartSelection
import com.es.CEdev.models.product.detail.ProductDetailResponse
import com.es.CEdev.models.product2.ProductItem
import com.es.CEdev.models.product2.ProductModel
import com.es.CEdev.models.supersession.PrecededProduct
import com.es.CEdev.models.supersession.ProductInfo
import com.es.CEdev.models.supersession.SupersededByProduct

interface ProductIdResolver {

    /**
     * For a ProductModel, the id is read from its query, not from the model itself.
     */
    fun getProductId(product: ProductModel): String {
        return product.query.productId
    }

    /**
     * For a PartSelection, the id is read from the selected item.
     */
    fun getProductId(itemPartsListDetailsResult: PartSelection): String {
        return itemPartsListDetailsResult.item.productId
    }

    /**
     * For a detail response, the id sits under the detail, not at the top level.
     */
    fun getProductId(successResultsProductDetail: ProductDetailResponse): String {
        val detail = successResultsProductDetail.detail
        return detail.productId
    }

    /**
     * The remaining models carry the id as a direct productId property.
     */
    fun getProductId(productAssociated: ProductItem): String {
        return productAssociated.productId
    }

    fun getProductId(precededBy: PrecededProduct): String {
        return precededBy.productId
    }

    fun getProductId(supersededBy: SupersededByProduct): String {
        return supersededBy.productId
    }

    fun getProductId(supersedesProduct: ProductInfo): String {
        return supersedesProduct.productId
    }
}
