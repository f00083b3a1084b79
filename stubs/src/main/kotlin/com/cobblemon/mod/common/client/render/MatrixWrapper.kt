// Stand-in for Cobblemon's posed locator matrix.
package com.cobblemon.mod.common.client.render

import net.minecraft.class_243

class MatrixWrapper(var origin: class_243 = class_243.field_1353)
