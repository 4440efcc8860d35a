package com.es.CEdev.utils.duct;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The duct relations against the friction chart (standard air, galvanized steel): 1000 CFM at
 * 0.1 in. w.c. per 100 ft takes a 14 in. round duct at about 935 FPM; a 12 x 14 in. rectangle
 * carries the same as a 14.2 in. round duct.
 */
public class DuctMathTest {

    private static DuctValues duct(int calcType, float size, float airFlow) {
        DuctValues v = new DuctValues();
        v.calcType = calcType;
        v.ductMeasurement = size;
        v.airFlow = airFlow;
        return v;
    }

    @Test
    public void newDuctSizesFollowTheFrictionChart() {
        DuctValues v = duct(0, 0, 1000);
        v.isExisting = true;
        v.frictionLoss = 0.1f;
        v.rectangularWidth = 16;
        new RoundDuctCalc().calculate(v);
        assertEquals(14, v.roundSteelDiameter);
        assertEquals(935, v.velocity, 1);
        assertEquals(16, v.flexDiameter);
        assertEquals(11, v.rectangularSize.middleHeight);
        assertEquals(12, v.rectangularSize.leftHeight);
        // Flexible duct stops at 22 in.
        v.airFlow = 4000;
        new RoundDuctCalc().calculate(v);
        assertEquals(22, v.flexDiameter);

        DuctValues byVelocity = duct(0, 0, 1000);
        byVelocity.isExisting = true;
        byVelocity.velocity = 935;
        byVelocity.rectangularWidth = 16;
        new RectDuctCalc().calculate(byVelocity);
        assertEquals(14, byVelocity.roundSteelDiameter);
        assertEquals(0.10, byVelocity.frictionLoss, 0.005);
    }

    @Test
    public void existingDuctRelationsInvertEachOther() {
        DuctValues round = new AirFlowCalc().calculate(duct(1, 14, 1000));
        assertEquals(0.10, round.frictionLoss, 0.005);
        assertEquals(935, round.velocity, 1);
        DuctValues back = duct(1, 14, 0);
        back.frictionLoss = round.frictionLoss;
        new RoundDuctCalc().calculate(back);
        assertEquals(1000, back.airFlow, 1);
        DuctValues byVelocity = duct(1, 14, 0);
        byVelocity.velocity = round.velocity;
        new RectDuctCalc().calculate(byVelocity);
        assertEquals(1000, byVelocity.airFlow, 1);

        // A rougher flexible duct loses more than steel of the same size.
        float flexLoss = new AirFlowCalc().calculate(duct(0, 14, 1000)).frictionLoss;
        assertEquals(1.8, flexLoss / round.frictionLoss, 0.1);

        DuctValues rect = duct(2, 0, 1000);
        rect.rectangularWidth = 14;
        rect.rectangularHeight = 12;
        new AirFlowCalc().calculate(rect);
        assertEquals(857, rect.velocity, 1);
        DuctValues equivalent = new AirFlowCalc().calculate(duct(1, 14.2f, 1000));
        assertEquals(equivalent.frictionLoss, rect.frictionLoss, 0.002);
    }
}
